/*
 * Sends each click on its view to the race activity's finish punch.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final RaceActivity activity;

    FinishClickListener(RaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is ignored; only the stored activity is used.
        activity.punchFinish();
    }
}
