/*
 * Click handler that asks RaceSupportSettingsActivity to recompute which of its views are shown.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;

class RaceSupportSettingsClickListener implements View.OnClickListener {

    final RaceSupportSettingsActivity activity;

    RaceSupportSettingsClickListener(RaceSupportSettingsActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View view) {
        activity.updateVisibility();
    }

}
