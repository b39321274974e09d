/*
 * Plays a short beep from a raw resource when playBeep is called, and can also vibrate. The
 * constructor calls updateSoundState, which decides from the enabled flag and the ringer mode
 * whether sound is on, and builds the MediaPlayer when it is needed. Completion rewinds the player
 * for the next beep. Errors either drop the player or finish the activity, and close releases it.
 * Methods that touch the player synchronize on this object.
 */
package app.scanner.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

import se.branefen.gpsorienteringrun.R;

public final class BeepPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Closeable {

    /**
     * Volume for both channels, on MediaPlayer's 0.0 to 1.0 scale.
     */
    private static final float VOLUME = 0.1f;

    private static final long VIBRATE_MS = 200;
    private final Activity activity;
    private boolean enabled = true;
    private MediaPlayer player;
    private boolean soundOn;
    private boolean vibrate = false;

    public BeepPlayer(Activity activity) {
        this.activity = activity;
        this.player = null;
        updateSoundState();
    }

    /**
     * Returns a prepared player, or null when the resource can't be read or prepare throws
     * IOException. The failed player is released before null is returned, so its native resources
     * are not kept.
     */
    private MediaPlayer createPlayer(Context context) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The music stream, matching the volume control stream set in updateSoundState.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.zxing_beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                // Closed in finally, so the descriptor is also closed when setDataSource throws.
                file.close();
            }
            mediaPlayer.setVolume(VOLUME, VOLUME);
            mediaPlayer.prepare();
            return mediaPlayer;
        } catch (IOException e) {
            Log.w(BeepPlayer.class.getSimpleName(), e);
            mediaPlayer.release();
            return null;
        }
    }

    @Override
    public synchronized void close() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Only stored; it takes effect at the next updateSoundState call.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Rewinds so the next start() plays the beep from the beginning.
        mediaPlayer.seekTo(0);
    }

    /**
     * Returning true marks the error as handled. A dead media server ends the activity. Any other error
     * drops the player, and updateSoundState may rebuild it.
     */
    @Override
    public synchronized boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            this.activity.finish();
        } else {
            mediaPlayer.release();
            this.player = null;
            updateSoundState();
        }
        return true;
    }

    public synchronized void playBeep() {
        // The player is null when createPlayer failed or onError dropped it, and then only the
        // vibrate branch can act.
        if (this.soundOn && this.player != null) {
            this.player.start();
        }
        if (this.vibrate) {
            ((Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_MS);
        }
    }

    /**
     * Sound plays only in normal ringer mode. Silent or vibrate mode turns sound off but keeps any existing
     * player.
     */
    public synchronized void updateSoundState() {
        boolean mustPlayBeep = this.enabled;
        if (mustPlayBeep && ((AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            mustPlayBeep = false;
        }
        this.soundOn = mustPlayBeep;
        // A player is built only when none exists, so repeated calls reuse it.
        if (this.soundOn && this.player == null) {
            // The hardware volume keys then adjust the music stream that the beep plays on.
            this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            this.player = createPlayer(this.activity);
        }
    }
}
