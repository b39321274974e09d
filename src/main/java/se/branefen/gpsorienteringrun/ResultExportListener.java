/*
 * Dialog button handler that uploads the shown result through a new ResourceUploader. It uses the
 * result file name without its extension and the activity's idCode and courseId.
 */
package se.branefen.gpsorienteringrun;
import app.scanner.util.RaceUtils;

import android.content.DialogInterface;

class ResultExportListener implements DialogInterface.OnClickListener {
	final ResultTableActivity activity;

	ResultExportListener(ResultTableActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String fileName = RaceUtils.stripExtension(activity.resultFile);
		ResourceUploader uploader = new ResourceUploader();
		// Uses the same false flag and constant 12 as the GPX-saving path.
		uploader.upload(activity, activity, false, 12, fileName, activity.idCode, activity.courseId);
	}
}
