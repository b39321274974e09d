/*
 * Records the spinner choice as the voice drift interval by position, so intervalValues must
 * follow the spinner's item order; with nothing selected, the previous value stays.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;
import android.widget.AdapterView;

class VoiceIntervalSelectionListener implements AdapterView.OnItemSelectedListener {

    final RaceSupportSettingsActivity activity;

    VoiceIntervalSelectionListener(RaceSupportSettingsActivity activity) { this.activity = activity; }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        activity.selectedInterval = activity.intervalValues[pos];
    }

    public void onNothingSelected(AdapterView<?> parent) { }
}
