/*
 * Click handler that asks the user to confirm logout. Cancel just closes the dialog, and OK runs
 * whatever listener the activity holds in dialogOkListener, so the click alone logs nobody out.
 */
package se.branefen.gpsorienteringrun;

import android.app.AlertDialog;
import android.view.View;

class UserAccountLogoutClickListener implements View.OnClickListener {
    final UserAccountActivity activity;

    UserAccountLogoutClickListener(UserAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // confirm logout
        new AlertDialog.Builder(activity)
                .setTitle(R.string.logout)
                .setMessage(R.string.logout_validate)
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .setPositiveButton(activity.getString(R.string.ok), activity.dialogOkListener).show();
    }
}
