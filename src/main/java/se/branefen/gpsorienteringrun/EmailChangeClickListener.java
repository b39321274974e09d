/*
 * Starts an email change by reading the new address and the password from the activity's fields.
 * It checks that both are present and that the network and server are reachable, then
 * reauthenticates the current user with the old email and that password. The reauthentication
 * result goes to EmailChangeAuthListener, and the new address is kept on the activity for the
 * later steps.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;
import android.widget.Toast;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;

class EmailChangeClickListener implements View.OnClickListener {

    final UserChangeEmailActivity activity;

    EmailChangeClickListener(UserChangeEmailActivity activity) { this.activity = activity; }

    public void onClick(View v) {
        // Stored on the activity rather than in a local variable, so later listeners in the chain
        // can read it.
        activity.newEmail = activity.newEmailField.getText().toString().trim();
        if (activity.newEmail.equals("")) {
            Toast.makeText(activity.getApplicationContext(), R.string.email_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        String pwd = activity.passwordField.getText().toString().trim();
        if (pwd.equals("")) {
            Toast.makeText(activity.getApplicationContext(), R.string.password, Toast.LENGTH_SHORT).show();
            return;
        }
        if(!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            return;
        }

        // Unlike the earlier checks, an unreachable server also closes the screen.
        if(!NetworkUtils.isServerAvailable()) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT).show();
            activity.finish();
            return;
        }
        activity.showProgress();
        AuthCredential credential = EmailAuthProvider.getCredential(activity.currentEmail, pwd);

        activity.auth.getCurrentUser().reauthenticate(credential)
            .addOnCompleteListener(new EmailChangeAuthListener(this));
    }
}
