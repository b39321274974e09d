/*
 * Click handler that closes the delete-account screen by finishing the activity passed to its
 * constructor.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;

class DeleteAccountCloseListener implements View.OnClickListener
{
	final UserDeleteAccountActivity activity;
	
	DeleteAccountCloseListener(UserDeleteAccountActivity act)
	{
		activity = act;
	}
	
	@Override
	public void onClick(View v) 
	{
		activity.finish();
	}
}
