/*
 * Dialog button handler that finishes the main activity whichever button is pressed, since which
 * is ignored.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class ExitOnClickListener implements DialogInterface.OnClickListener
{
	final GpsOrienteringMain activity;
	
	ExitOnClickListener(GpsOrienteringMain activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		activity.finish();
	}
}
