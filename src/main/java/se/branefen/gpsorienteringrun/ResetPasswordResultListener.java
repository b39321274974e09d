/*
 * Shows the result of a password reset request. On success a dialog names the address; otherwise a
 * Toast shows either a user-not-found message or the exception's localized text.
 */
package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuthException;

import android.app.AlertDialog;
import android.widget.Toast;

class ResetPasswordResultListener implements OnCompleteListener {

    final ResetPasswordClickListener owner;

    ResetPasswordResultListener( ResetPasswordClickListener owner ) {
        this.owner = owner;
    }

    @Override
    public void onComplete(Task task) {
        // The dialog reuses the forgot-password label as its title and shows the email saved by
        // ResetPasswordClickListener.
        if( task.isSuccessful( ) )
            new AlertDialog.Builder( owner.activity )
                    .setTitle( owner.activity.forgotPasswordView.getText( ).toString( ) )
                    .setMessage( owner.activity.getString( R.string.email_sent_to ) + " " + owner.activity.email )
                    .setNegativeButton( owner.activity.getString( R.string.ok ), null )
                    .show( );
        else {
            // Only a FirebaseAuthException with code ERROR_USER_NOT_FOUND gets the translated
            // message; every other failure shows Firebase's own text.
            if (task.getException() instanceof FirebaseAuthException && ((FirebaseAuthException) task.getException() ).getErrorCode().equals( "ERROR_USER_NOT_FOUND" ))
                Toast.makeText( owner.activity.getApplicationContext(), owner.activity.getString( R.string.user_not_found ), Toast.LENGTH_SHORT ).show( );
            else {
                String failedMessage = task.getException().getLocalizedMessage();
                Toast.makeText(owner.activity.getApplicationContext(), failedMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
