/*
 * Click handler that closes the email-change screen by finishing its UserChangeEmailActivity,
 * without setting a result or saving anything.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;

class CancelEmailClickListener implements View.OnClickListener {

    final UserChangeEmailActivity activity;

    CancelEmailClickListener(UserChangeEmailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
