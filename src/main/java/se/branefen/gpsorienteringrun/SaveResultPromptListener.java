package se.branefen.gpsorienteringrun;

import android.app.AlertDialog;
import android.content.DialogInterface;

class SaveResultPromptListener implements DialogInterface.OnClickListener {
	final RaceActivity activity;

	SaveResultPromptListener(RaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Asks whether to save the result. "No" stops the race without saving it and "yes" saves
		// it.
		new AlertDialog.Builder(activity)
		.setTitle(activity.getString(R.string.msg_save_result))
		.setNegativeButton(activity.getString(R.string.no),
				activity.discardResultListener)
		.setPositiveButton(activity.getString(R.string.yes),
				activity.saveResultListener).show();
	}
}
