/*
 * Submit handler for the account screen, branching on the activity's mode. Mode 0 signs in with
 * email and password. Modes 1 and 2 change the stored username. Mode 3 creates an account, or
 * links an email credential to an already signed-in user. Each branch checks its fields in turn
 * and stops at the first failure with a toast. The sign-in and sign-up requests are asynchronous
 * and finish in their result listeners, which are given this listener.
 */
package se.branefen.gpsorienteringrun;
import com.google.firebase.database.FirebaseDatabase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

class UserAccountSubmitListener implements View.OnClickListener {
	final UserAccountActivity activity;

	UserAccountSubmitListener(UserAccountActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// If the server is unreachable, the screen closes in every mode, not just leaving the form
		// open.
		if (!NetworkUtils.isServerAvailable()) {
			Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.failed_to_connect_to_server), Toast.LENGTH_SHORT).show();
			activity.finish();
			return;
		}

		// Mode 0 is login. Email and password are trimmed and kept on the activity for the result
		// listener to use.
		if(activity.mode == 0) {
			activity.email = activity.emailField.getText().toString().trim();
			if(activity.email.equals("")) {
				Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.email_missing), Toast.LENGTH_LONG).show();
				return;
			}
			activity.password = activity.passwordField.getText().toString().trim();
			// Login accepts any password of two or more characters, while sign-up below requires
			// eight or more.
			if(activity.password.length() < 2) {
				Toast.makeText(activity.getApplicationContext(), R.string.password_too_short, Toast.LENGTH_LONG).show();
				return;
			}

			// The network check comes after field validation, so input errors are reported even
			// while offline.
			if(!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
				Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				return;
			}
			// Progress is shown before the asynchronous sign-in; completion goes to
			// LoginResultListener with this listener.
			activity.showProgress();
			activity.auth.signInWithEmailAndPassword(activity.email, activity.password)
					.addOnCompleteListener(activity, new LoginResultListener(this));
		} else if (activity.mode == 1 || activity.mode == 2) {
			// Update the username
			String username = activity.usernameField.getText().toString();
			// isValidUsername decides on its own and gives no toast here; a false result just
			// leaves the form open.
			if(!activity.isValidUsername(username)) {
				return;
			}
			// Only a changed name is saved; an unchanged name skips straight to closing the
			// screen.
			if(!activity.username.equals(username)) {
				SharedPreferences.Editor prefsWriter = PreferenceManager.getDefaultSharedPreferences(activity).edit();
				prefsWriter.putString("username", username);
				// commit writes the preference synchronously before the database update is sent.
				prefsWriter.commit();

				FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
				// Without a signed-in user, the name is only saved locally and the database is not
				// touched.
				if(currentUser != null) {
					String userId = currentUser.getUid();
					FirebaseDatabase
							.getInstance("https://app-database.example/")
							.getReference()
							.child("users")
							.child(userId)
							.child("persondata")
							.child("name")
							.setValue(username);

				}
				// The confirmation shows for any changed name, whether or not the database write
				// was sent.
				Toast.makeText(activity.getApplicationContext(), "Name changed to " + username, Toast.LENGTH_SHORT).show();				
			}
			// Modes 1 and 2 always close the screen after a valid name, whether or not it changed.
			activity.finish();
		} else if (activity.mode == 3) {
			// Sign up
			String username = activity.usernameField.getText().toString();
			if(!activity.isValidUsername(username)) {
				return;
			}
			activity.email = activity.emailField.getText().toString().trim();
			if(activity.email.equals("")) {
				Toast.makeText(activity.getApplicationContext(), R.string.email_missing, Toast.LENGTH_LONG).show();
				return;
			}
			activity.password = activity.passwordField.getText().toString().trim();
			// For example, "abcdefg" with seven characters is rejected, and "abcdefgh" passes.
			if (activity.password.length() < 8) {
				Toast.makeText(activity.getApplicationContext(), R.string.password_too_short, Toast.LENGTH_LONG).show();
				return;
			}
			
			if(!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
				Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
				return;
			}
			activity.showProgress();
			// A signed-in user gets the email credential linked to the current account. With
			// nobody signed in, a new account is created instead.
			if(activity.auth.getCurrentUser() == null) {
				// No user signed in: create a new account
				activity.auth.createUserWithEmailAndPassword(activity.email, activity.password)
						.addOnCompleteListener(activity, new CreateAccountResultListener(this));

			} else {
				// A user is already signed in: pass the email credential to it
				AuthCredential credential = EmailAuthProvider.getCredential(activity.email, activity.password);
				// The credential link finishes in LinkCredentialResultListener, which reports to
				// the activity's onAccountCreated.
				activity.auth.getCurrentUser().linkWithCredential(credential)
						.addOnCompleteListener(activity, new LinkCredentialResultListener(this));
			}
			// The screen stays open here; closing or reporting is left to the result listeners.
			// Any other mode value falls through and does nothing.
			return;
		}
	}

}
