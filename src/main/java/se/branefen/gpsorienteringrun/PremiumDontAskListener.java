/*
 * Dialog button handler that stores a true "check_user_full_gpso_skip" flag in the default shared
 * preferences.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class PremiumDontAskListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    PremiumDontAskListener(MainActivity act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("check_user_full_gpso_skip", true);
        // commit writes synchronously, so the flag is stored before the handler returns.
        e.commit();
    }

}
