/*
 * Runs when the logout confirmation is accepted. If a user is signed in, it signs them out of
 * activity.auth, deletes local files through SynchronizeDeviceActivity.clearLocalFiles and blanks
 * the saved username and e-mail. The activity finishes in every case.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class LogoutConfirmListener implements DialogInterface.OnClickListener {
    final UserAccountActivity activity;

    LogoutConfirmListener(UserAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // clear saved username and e-mail
        if (activity.auth.getCurrentUser() != null) {
            activity.auth.signOut();
            SynchronizeDeviceActivity.clearLocalFiles(activity);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("username", "");
            editor.putString("user_email", "");
            // commit is synchronous, so the blanked values are written before finish runs.
            editor.commit();
        }
        activity.finish();
    }
}
