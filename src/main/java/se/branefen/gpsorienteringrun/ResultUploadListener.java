/*
 * Dialog button handler that uploads only the punches of the selected result. It loads the course
 * and writes the result's punches into a gpx file under gpsorienteering/result whose name ends in
 * punchonly. It then hands that name to the uploader as a kind 12 result. If the course fails to
 * load, only a toast is shown.
 */
package se.branefen.gpsorienteringrun;
import app.scanner.util.RaceUtils;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

class ResultUploadListener implements DialogInterface.OnClickListener {
    final ResultForOneCourseTableActivity activity;

    ResultUploadListener(ResultForOneCourseTableActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Save the punches of the selected result to a gpx file and pass it on
        Course course = new Course(activity.courseId);
        if (course.load(activity)) {
            File fd = activity.getFilesDir();
            File gpxDir = new File(fd + "/gpsorienteering/result");

            // Get the punches and times into a gpx file
            String filename = RaceUtils.stripExtension(activity.selectedResultFile) + "punchonly";

            // The punchonly suffix matters on download: CourseDownloader.unpackFile strips it and
            // saves the entry as the plain name plus .gpx. The full gpx file name is recorded on
            // the activity before the file is written.
            activity.pendingDeleteFile = filename + ".gpx";
            File localGpxFile = new File(gpxDir, activity.pendingDeleteFile);

            // Get the result file
            RaceResult rr = new RaceResult();
            rr.loadResult(activity, activity.selectedResultFile);
            // The course is needed to write the punches, which is why a failed course load stops
            // before any file is created or uploaded.
            rr.saveCourseFile(localGpxFile, course);

            ResourceUploader uploader = new ResourceUploader();
            uploader.upload(activity, activity, false, 12, filename, activity.selectedId, activity.courseId);

        } else {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
        }

    }
}
