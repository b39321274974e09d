/*
 * Click handler on the account screen that opens UserDeleteAccountActivity and waits for its
 * result.
 */
package se.branefen.gpsorienteringrun;

import android.content.Intent;
import android.view.View;

class DeleteAccountLaunchListener implements View.OnClickListener {

    final UserAccountActivity activity;

    DeleteAccountLaunchListener(UserAccountActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View view) {
        Intent myIntent =
                new Intent(activity,UserDeleteAccountActivity.class);
        // Request code 61 lets the account activity recognise the delete screen's reply.
        activity.startActivityForResult(myIntent,61);
    }
}
