/*
 * Robolectric tests for the scanner helpers: the inactivity timer, the beep, the ambient-light
 * torch and the intent hint parser. Work that these helpers post or receive runs on the main
 * looper, so each test idles or advances that looper before it checks results. Time moves only
 * through idleFor, which keeps the timeout checks exact.
 */
package app.scanner.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.google.zxing.DecodeHintType;
import com.journeyapps.barcodescanner.camera.CameraManager;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ScannerLibraryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sends a battery broadcast whose plugged extra is 0 for battery or nonzero for a charger. It
     * then idles so the timer's receiver has seen the broadcast before the test goes on.
     */
    private void battery(int plugged) {
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Trace: 4 minutes, then a reset, then 4 more minutes fire nothing, because the reset
     * restarted the 5-minute count. One more minute reaches 5 and fires once. Once the device is
     * plugged in, 10 minutes after a reset fire nothing.
     */
    @Test
    public void timerFiresAfterFiveMinutesOnBatteryOnly() {
        int[] fired = {0};
        InactivityTimer timer = new InactivityTimer(context, () -> fired[0]++);
        timer.start();
        battery(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        timer.resetTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals("a reset pushes the timeout back", 0, fired[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(1, fired[0]);

        battery(1);
        timer.resetTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals("plugged in, nothing fires", 1, fired[0]);
        timer.stop();
    }

    @Test
    public void beepPlaysOnlyWithRingerNormal() {
        // Every source reports a 100 ms duration so the shadow player can prepare it, and the
        // create listener collects each MediaPlayer that is built.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        // In silent mode playBeep must not even create a player, so the list stays empty.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        new BeepPlayer(activity).playBeep();
        assertTrue("silent: no player", players.isEmpty());

        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        BeepPlayer beep = new BeepPlayer(activity);
        beep.playBeep();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        beep.close();
    }

    @Test
    public void torchFollowsAmbientLight() {
        // Camera 0 is registered before open, and torch is added to the supported flash modes so
        // the manager can switch it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, info);
        CameraManager camera = new CameraManager(context);
        camera.open();
        Camera.Parameters parameters = camera.getCamera().getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.getCamera().setParameters(parameters);
        List<Boolean> switched = new ArrayList<>();
        CameraSettings settings = new CameraSettings();
        settings.setAutoTorchEnabled(true);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowSensors.addSensor(light);
        TorchSensor torch = new TorchSensor(context, camera, settings);
        torch.start();
        // 10 lux switches the torch on, 200 keeps it on because that level lies between the on and
        // off points, and 800 switches it off.
        for (float lux : new float[] {10f, 200f, 800f}) {
            shadowSensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {lux}).build());
            shadowOf(Looper.getMainLooper()).idle();
            switched.add(camera.isTorchOn());
        }
        assertEquals("on in the dark, kept between, off in bright light", List.of(true, true, false), switched);
        torch.stop();
        // stop must unregister the sensor listener.
        assertFalse(shadowSensors.hasListener(torch));
    }

    @Test
    public void hintsKeepTypedValuesAndFlags() {
        // TRY_HARDER counts as a flag, so any value turns into Boolean.TRUE, and the int[] length
        // list is kept. A String where an array is expected is dropped, and CHARACTER_SET is
        // expected to be absent too.
        Intent intent = new Intent()
                .putExtra(DecodeHintType.TRY_HARDER.name(), "anything")
                .putExtra(DecodeHintType.ALLOWED_LENGTHS.name(), new int[] {8})
                .putExtra(DecodeHintType.ALLOWED_EAN_EXTENSIONS.name(), "wrong type")
                .putExtra(DecodeHintType.CHARACTER_SET.name(), "UTF-8");
        Map hints = IntentHints.getHintsFromIntent(intent);
        assertEquals(Boolean.TRUE, hints.get(DecodeHintType.TRY_HARDER));
        assertEquals(8, ((int[]) hints.get(DecodeHintType.ALLOWED_LENGTHS))[0]);
        assertFalse(hints.containsKey(DecodeHintType.ALLOWED_EAN_EXTENSIONS));
        assertFalse(hints.containsKey(DecodeHintType.CHARACTER_SET));
        // An intent with no hint extras yields null, not an empty map.
        assertNull(IntentHints.getHintsFromIntent(new Intent()));
    }
}
