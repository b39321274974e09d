package se.branefen.gpsorienteringrun;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import app.scanner.util.RaceUtils;

/**
 * This listener handles clicks on the OK button
 *
 */

class WelcomeOkClickListener implements View.OnClickListener {
    final WelcomeActivity activity;

    WelcomeOkClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Network is checked first, so an offline user sees only that message, never a name error.
     */
    @Override
    public void onClick(View v) {

        // Check if network connection exists and otherwise inform user
        if(!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            Toast.makeText(activity.getApplicationContext(),
                    activity.getString(R.string.no_network),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        final String username = activity.usernameField.getText().toString();
        // This check runs before the "@" split, so email-like names must also pass it.
        if(RaceUtils.containsInvalidFileChars(username)) {
            Toast.makeText(activity.getApplicationContext(),
                    activity.getString(R.string.illegal_name_char),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if(username.contains("@")) {
            // It is possible this is an email address and thus is not an anonymous Firebase signin
            FirebaseAuth.getInstance()
                    .signInWithEmailAndPassword(username,"PASSWORD_PLACEHOLDER")
                    .addOnCompleteListener(activity, new SignInMethodListener(this));

        } else {
            // This is not an email (probably), so treat as anonymous then...
            if(username.equals("")) {
                Toast.makeText(activity.getApplicationContext(),
                        activity.getString(R.string.illegal_name_empty),
                        Toast.LENGTH_SHORT).show();
                return;
            } else if(username.length() > 32) {
                // The empty and length rules apply only to names without "@"; 32 characters pass,
                // 33 are rejected.
                Toast.makeText(activity.getApplicationContext(),
                        activity.getString(R.string.illegal_name_long),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Save the username
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("username", username);
            // commit() writes synchronously, so the username is stored before UserAccountActivity
            // starts; apply() would write in the background.
            edit.commit();

            // Start the anonymous login in the user account activity
            Intent intent = new Intent(activity, UserAccountActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("action", "login_anonymous");
            intent.putExtras(bundle);
            // The result arrives in the activity's onActivityResult under request code 53, so that
            // handler must test for the same number.
            activity.startActivityForResult(intent, 53);
        }
    }
}
