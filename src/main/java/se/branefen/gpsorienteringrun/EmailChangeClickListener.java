package se.branefen.gpsorienteringrun;

import android.view.View;
import android.widget.Toast;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;

class EmailChangeClickListener implements View.OnClickListener {

    final UserChangeEmailActivity a_;

    EmailChangeClickListener(UserChangeEmailActivity a) {a_ = a; }

    public void onClick(View v) {
        a_.newEmail = a_.newEmailField.getText().toString().trim();
        if (a_.newEmail.equals("")) {
            Toast.makeText(a_.getApplicationContext(), R.string.email_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        String pwd = a_.passwordField.getText().toString().trim();
        if (pwd.equals("")) {
            Toast.makeText(a_.getApplicationContext(), R.string.password, Toast.LENGTH_SHORT).show();
            return;
        }
        if(!NetworkUtils.isNetworkAvailable(a_.getApplicationContext())) {
            Toast.makeText(a_.getApplicationContext(), a_.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            return;
        }

        if(!NetworkUtils.isServerAvailable()) {
            Toast.makeText(a_.getApplicationContext(), a_.getString(R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT).show();
            a_.finish();
            return;
        }
        a_.showProgress();
        AuthCredential credential = EmailAuthProvider.getCredential(a_.currentEmail, pwd);

        a_.auth.getCurrentUser().reauthenticate(credential)
            .addOnCompleteListener(new EmailChangeAuthListener(EmailChangeClickListener.this));
    }
}
