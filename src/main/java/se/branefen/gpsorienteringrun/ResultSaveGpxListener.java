/*
 * Dialog button handler that writes the result's punches as a GPX file and then uploads it. It
 * first loads the course by the activity's courseId. If loading fails, it only shows an
 * upload-failed toast, and nothing is written or sent.
 */
package se.branefen.gpsorienteringrun;
import app.scanner.util.RaceUtils;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

class ResultSaveGpxListener implements DialogInterface.OnClickListener {
	final ResultTableActivity activity;

	ResultSaveGpxListener(ResultTableActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Course courseData = new Course(activity.courseId);
		if (courseData.load(activity)) {
			File resultRoot = activity.getFilesDir();
			File dirpath = new File(resultRoot + "/gpsorienteering/result");
            
			// If stripExtension turns "run7.xml" into "run7", the base name becomes
			// "run7punchonly" and the file becomes "run7punchonly.gpx".
			String fileName = RaceUtils.stripExtension(activity.resultFile) + "punchonly";
			// The full GPX name is kept on the activity, while the upload below is given the name
			// without ".gpx".
			activity.pendingFileName = fileName + ".gpx";
            File f = new File(dirpath, activity.pendingFileName);
            // The file goes into the app's private files directory under gpsorienteering/result.
            activity.resultData.saveCourseFile(f, courseData);

            ResourceUploader uploader = new ResourceUploader();
			uploader.upload(activity, activity, false, 12, fileName, activity.idCode, activity.courseId);
		} else {
			Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
		}			  
	}
}
