/*
 * Sends each click on its view to the race activity's checkpoint punch.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;

class NextCheckpointClickListener implements View.OnClickListener {
    final RaceActivity activity;

    NextCheckpointClickListener(RaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Called once per click, whatever view was clicked, using the stored activity.
        activity.punchCheckpoint();
    }
}
