/*
 * Checks the email typed into UserAccountActivity and asks Firebase Auth to send a password reset
 * mail; ResetPasswordResultListener reports the outcome.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

class ResetPasswordClickListener implements View.OnClickListener {

    final UserAccountActivity activity;

    ResetPasswordClickListener( UserAccountActivity activity ) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The email is stored on the activity because ResetPasswordResultListener reads it back
        // for its confirmation message.
        activity.email = activity.emailField.getText().toString().trim( );
        if( activity.email.equals( "" ) ) {
            Toast.makeText( activity.getApplicationContext(), activity.getString( R.string.email_missing ), Toast.LENGTH_LONG ).show( );
            return;
        }
        // Each failed check shows a Toast and returns without contacting Firebase.
        if( !NetworkUtils.isNetworkAvailable( activity.getApplicationContext() ) ) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            return;
        }
        FirebaseAuth.getInstance().sendPasswordResetEmail(activity.email)
                .addOnCompleteListener( new ResetPasswordResultListener(this) );
    }

}
