/*
 * On click, opens the user account screen in login mode: the extra action is set to login_only,
 * and the screen is started for a result under request code 53.
 */
package se.branefen.gpsorienteringrun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

class LoginClickListener implements View.OnClickListener 
{
	final WelcomeActivity activity; 
	LoginClickListener(WelcomeActivity activity)
	{
		this.activity = activity; 
	}
	@Override
	public void onClick(View arg0)
	{
		// Open the UserAccountActivity in login mode
		Intent intent = new Intent(activity, UserAccountActivity.class);
		Bundle contents = new Bundle();
		contents.putString("action", "login_only");
		intent.putExtras(contents);
		activity.startActivityForResult(intent, 53);
	}
}
