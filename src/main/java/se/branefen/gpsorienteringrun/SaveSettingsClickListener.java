package se.branefen.gpsorienteringrun;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

class SaveSettingsClickListener implements View.OnClickListener {

    final RaceSupportSettingsActivity a_;

    SaveSettingsClickListener(RaceSupportSettingsActivity a) { a_ = a; }

    @Override
    public void onClick(View v) {
        SharedPreferences.Editor editor = a_.preferences.edit();
        boolean active = a_.activatedBox.isChecked();
        editor.putBoolean("ol_support_active", active);
        boolean autor = a_.autorotateBox.isChecked();
        editor.putBoolean("autorotate_map", autor);
        boolean pos = a_.showPosBox.isChecked();
        editor.putBoolean("ol_support_show_pos", pos);
        boolean dist = a_.showDistBox.isChecked();
        editor.putBoolean("ol_support_show_dist", dist);
        boolean voiceDist = a_.voiceDistBox.isChecked();
        editor.putBoolean("voice_distance", voiceDist);
        boolean voiceDrift = a_.voiceDriftBox.isChecked();
        editor.putBoolean("voice_drift", voiceDrift);
        editor.putString("voice_drift_interval", a_.selectedInterval);

        editor.commit();
        a_.setResult(Activity.RESULT_OK);
        a_.finish();
    }
}
