/*
 * Copies the race-support checkboxes and the chosen voice drift interval into the activity's
 * preferences and commits them synchronously. It then closes the screen with RESULT_OK so the
 * caller can tell the settings were saved.
 */
package se.branefen.gpsorienteringrun;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

class SaveSettingsClickListener implements View.OnClickListener {

    final RaceSupportSettingsActivity activity;

    SaveSettingsClickListener(RaceSupportSettingsActivity activity) { this.activity = activity; }

    @Override
    public void onClick(View v) {
        SharedPreferences.Editor editor = activity.preferences.edit();
        editor.putBoolean("ol_support_active", activity.activatedBox.isChecked());
        editor.putBoolean("autorotate_map", activity.autorotateBox.isChecked());
        editor.putBoolean("ol_support_show_pos", activity.showPosBox.isChecked());
        editor.putBoolean("ol_support_show_dist", activity.showDistBox.isChecked());
        editor.putBoolean("voice_distance", activity.voiceDistBox.isChecked());
        editor.putBoolean("voice_drift", activity.voiceDriftBox.isChecked());
        // selectedInterval is kept current by VoiceIntervalSelectionListener and is stored as a
        // string.
        editor.putString("voice_drift_interval", activity.selectedInterval);

        editor.commit();
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
