/*
 * Swaps the race screen's map for its performRaceList view: the map is hidden and taken out of
 * layout, and the list is shown.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;

class SelectCheckpointsClickListener implements View.OnClickListener
{
	final RaceActivity activity;
	
	SelectCheckpointsClickListener(RaceActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) 
	{
		activity.mapView.setVisibility(View.GONE);
		activity.performRaceList.setVisibility(View.VISIBLE);
	}
	
}
