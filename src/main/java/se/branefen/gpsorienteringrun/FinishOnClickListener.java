/*
 * Click handler that closes FileDeleteOnServerActivity without deleting anything or setting a
 * result.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;

class FinishOnClickListener implements View.OnClickListener {

    final FileDeleteOnServerActivity activity;

    FinishOnClickListener(FileDeleteOnServerActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
