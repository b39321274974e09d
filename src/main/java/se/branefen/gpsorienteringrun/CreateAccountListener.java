/*
 * Starts UserAccountActivity with the extra "action" set to "create_account", for a result with
 * request code 53, so the registration outcome returns to MainActivity's onActivityResult.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

class CreateAccountListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    CreateAccountListener( MainActivity activity ) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent userRegistrationIntent = new Intent( activity, UserAccountActivity.class );
        Bundle parameters = new Bundle();
        parameters.putString( "action", "create_account" );
        userRegistrationIntent.putExtras( parameters );
        activity.startActivityForResult( userRegistrationIntent, 53 );
    }

}
