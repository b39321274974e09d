package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The "update" button of the update dialog: opens the app's store page and closes the splash.
 */
class UpdateClickListener implements DialogInterface.OnClickListener
{
	final GpsOrienteringMain activity;
	
	UpdateClickListener(GpsOrienteringMain activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		activity.finish();
	}
}
