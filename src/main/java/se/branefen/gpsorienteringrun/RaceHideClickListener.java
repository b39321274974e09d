package se.branefen.gpsorienteringrun;

import android.view.View;

class RaceHideClickListener implements View.OnClickListener
{
	final RaceActivity activity;
	
	RaceHideClickListener(RaceActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) 
	{
		// Hides the button first so showMap sees the new state.
		activity.showMapButton.setVisibility(View.GONE);
		activity.showMap();
	}
}
