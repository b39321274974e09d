package se.branefen.gpsorienteringrun;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

class LoginResultListener implements b.b.a.a.g.e
{
	final UserAccountSubmitListener holder;
	
	LoginResultListener(UserAccountSubmitListener holder)
	{
		this.holder = holder;
	}
	
	@Override
	public void a(b.b.a.a.g.j task)
	{
		if (task.e())
		{
			int atPos = holder.activity.email.indexOf('@');
			if(atPos == -1)
				atPos = holder.activity.email.length();
			String username = holder.activity.email.substring(0, atPos);

			Context ctx = holder.activity.getApplicationContext();
			SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			prefs.putString("user_email", holder.activity.email);
			prefs.putString("username", username);
			prefs.commit();
			FirebaseAuth auth = FirebaseAuth.getInstance();
			String p = "https://app-database.example/";
			String userEmail = auth.a().o();
			b.b.b.p.j database = b.b.b.p.j.b(p);
			// The persondata path is keyed by the value auth.a().o() returns. Reference and
			// listener are both stored on the activity.
			p = "users/" + userEmail + "/persondata";
			holder.activity.dbRef = database.a(p);
			holder.activity.dbListener = new LoginSuccessListener(this);
			holder.activity.dbRef.a(holder.activity.dbListener);
		}
		else
		{
			// On failure the progress indicator is hidden before the toast.
			holder.activity.hideProgress();
			Toast.makeText(holder.activity, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
		}		
	}

}
