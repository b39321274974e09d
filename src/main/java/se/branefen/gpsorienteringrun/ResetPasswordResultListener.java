package se.branefen.gpsorienteringrun;

import android.app.AlertDialog;
import android.widget.Toast;

class ResetPasswordResultListener implements b.b.a.a.g.e {

    final ResetPasswordClickListener owner;

    ResetPasswordResultListener( ResetPasswordClickListener owner ) {
        this.owner = owner;
    }

    @Override
    public void a( b.b.a.a.g.j task) {
        if( task.e( ) )
            new AlertDialog.Builder( owner.activity )
                    .setTitle( owner.activity.forgotPasswordView.getText( ).toString( ) )
                    .setMessage( owner.activity.getString( R.string.email_sent_to ) + " " + owner.activity.email )
                    .setNegativeButton( owner.activity.getString( R.string.ok ), null )
                    .show( );
        else {
            if (((com.google.firebase.auth.i) task.a() ).a().equals( "ERROR_USER_NOT_FOUND" ))
                Toast.makeText( owner.activity.getApplicationContext(), owner.activity.getString( R.string.user_not_found ), Toast.LENGTH_SHORT ).show( );
            else {
                String failedMessage = task.a().getLocalizedMessage();
                Toast.makeText(owner.activity.getApplicationContext(), failedMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
