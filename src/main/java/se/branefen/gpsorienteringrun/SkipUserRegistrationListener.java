/*
 * Records that the user chose to skip registration by setting check_user_registered_skip to true
 * in the default SharedPreferences.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class SkipUserRegistrationListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    SkipUserRegistrationListener( MainActivity activity ) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences mPreferences =
                PreferenceManager.getDefaultSharedPreferences( activity );
        SharedPreferences.Editor preferencesEditor = mPreferences.edit();
        preferencesEditor.putBoolean( "check_user_registered_skip", true );
        // commit writes synchronously, so the flag is stored when onClick returns.
        preferencesEditor.commit( );
    }
}
