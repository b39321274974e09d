package se.branefen.gpsorienteringrun;

import android.view.View;

class ShowMapClickListener implements View.OnClickListener
{
	final RaceActivity activity;
	
	ShowMapClickListener(RaceActivity activity)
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
