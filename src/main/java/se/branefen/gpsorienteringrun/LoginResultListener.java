/*
 * Reacts to a finished sign-in task. On success it stores the email and a username taken from it
 * in the default shared preferences. It then attaches a LoginSuccessListener to the signed-in
 * user's persondata node in Firebase Realtime Database. On failure it hides the activity's
 * progress indicator and shows an authentication-failed toast.
 */
package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

class LoginResultListener implements OnCompleteListener
{
	final UserAccountSubmitListener holder;
	
	LoginResultListener(UserAccountSubmitListener holder)
	{
		this.holder = holder;
	}
	
	@Override
	public void onComplete(Task task)
	{
		if (task.isSuccessful())
		{
			// The username is the text before the first '@'. With no '@', as in "runner", the
			// whole email is used.
			int atPos = holder.activity.email.indexOf('@');
			if(atPos == -1)
				atPos = holder.activity.email.length();
			String username = holder.activity.email.substring(0, atPos);

			Context ctx = holder.activity.getApplicationContext();
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			prefs.putString("user_email", holder.activity.email);
			prefs.putString("username", username);
			// commit writes synchronously, so the preferences are stored before the database
			// listener is attached.
			prefs.commit();
			FirebaseAuth auth = FirebaseAuth.getInstance();
			String uid = auth.getCurrentUser().getUid();
			FirebaseDatabase database = FirebaseDatabase.getInstance("https://app-database.example/");
			// The persondata path is keyed by the value auth.getCurrentUser().getUid() returns. Reference and
			// listener are both stored on the activity.
			holder.activity.dbRef = database.getReference("users/" + uid + "/persondata");
			holder.activity.dbListener = new LoginSuccessListener(this);
			holder.activity.dbRef.addValueEventListener(holder.activity.dbListener);
		}
		else
		{
			holder.activity.hideProgress();
			Toast.makeText(holder.activity, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
		}		
	}

}
