/*
 * Dialog button handler that uploads the selected result of ResultForOneCourseTableActivity, named
 * by the selected file without its extension and tagged with the selected id and course id; kind
 * 12 is the code CourseDownloader treats as a result file.
 */
package se.branefen.gpsorienteringrun;
import app.scanner.util.RaceUtils;

import android.content.DialogInterface;

class ResultDialogListener implements DialogInterface.OnClickListener {
    final ResultForOneCourseTableActivity activity;

    ResultDialogListener(ResultForOneCourseTableActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Filename without file extension
        String filename = RaceUtils.stripExtension(activity.selectedResultFile);

        ResourceUploader uploader = new ResourceUploader();
        uploader.upload(activity, activity, false, 12, filename, activity.selectedId, activity.courseId);

    }
}
