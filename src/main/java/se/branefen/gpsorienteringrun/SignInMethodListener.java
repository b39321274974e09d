package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuthException;

import android.content.Intent;
import android.os.Bundle;

/**
 * Listener handling the completion of the sign-in check for the entered email
 */
class SignInMethodListener implements OnCompleteListener
{
	final WelcomeOkClickListener owner; 
	SignInMethodListener(WelcomeOkClickListener owner)
	{
		this.owner = owner; 
	}
	@Override
	public void onComplete(Task task)
	{
		// Get the contents of the username field
		String email = owner.activity.usernameField.getText().toString(); 

		// Get the error code of the result
		String errorCode = task.getException() instanceof FirebaseAuthException ? ((FirebaseAuthException) task.getException()).getErrorCode() : "";
		// Only the exact ERROR_USER_NOT_FOUND code leads to account creation. Any other code opens
		// login. Both paths pass the typed email and use request code 53.
		if (errorCode.equals("ERROR_USER_NOT_FOUND"))
		{
			// User wants to create an account, start the User account activity

			Intent intent = new Intent(owner.activity, UserAccountActivity.class);
			Bundle contents = new Bundle();
			contents.putString("action", "create_account");
			contents.putString("email", email);
			intent.putExtras(contents);
			owner.activity.startActivityForResult(intent, 53);
		}
		else
		{
			// Switch to sign-in method
			Intent intent = new Intent(owner.activity, UserAccountActivity.class);
			Bundle contents = new Bundle();
			contents.putString("action", "login_only");
			contents.putString("email", email);
			intent.putExtras(contents);
			owner.activity.startActivityForResult(intent, 53);

		}
	}

}
