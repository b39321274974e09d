package se.branefen.gpsorienteringrun;

import android.view.View;
import android.widget.AdapterView;

class VoiceIntervalSelectionListener implements AdapterView.OnItemSelectedListener {

    final RaceSupportSettingsActivity a_;

    VoiceIntervalSelectionListener(RaceSupportSettingsActivity a) { a_ = a; }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        a_.selectedInterval = a_.intervalValues[pos];
    }

    public void onNothingSelected(AdapterView<?> parent) { }
}
