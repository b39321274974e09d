/*
 * Click handler that closes the race-support settings screen, reporting it as cancelled.
 */
package se.branefen.gpsorienteringrun;

import android.app.Activity;
import android.view.View;

class RaceSupportCancelListener implements View.OnClickListener
{
	final RaceSupportSettingsActivity activity;
	
	RaceSupportCancelListener(RaceSupportSettingsActivity act)
	{
		activity = act;
	}

	@Override
	public void onClick(View v) 
	{
		// Set before finish so the caller receives the cancelled result.
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
