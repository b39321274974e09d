/*
 * Opens UserChangeEmailActivity on click and starts it for a result with request code 56, so the
 * outcome returns to UserAccountActivity's onActivityResult.
 */
package se.branefen.gpsorienteringrun;

import android.content.Intent;
import android.view.View;

class ChangeEmailClickListener implements View.OnClickListener {

    final UserAccountActivity activity;

    ChangeEmailClickListener( UserAccountActivity activity ) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent changeEmailIntent = new Intent( activity, UserChangeEmailActivity.class );
        activity.startActivityForResult(changeEmailIntent, 56 );
    }
}
