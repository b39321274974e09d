/*
 * Handles cancelling the download dialog: it sets the activity's cancelled flag, shows a short
 * toast and then finishes the activity.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.widget.Toast;

class DownloadCancelListener implements DialogInterface.OnCancelListener {
    final FileDownloadActivity activity;

    DownloadCancelListener(FileDownloadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.cancelled = true;
        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.cancelled), Toast.LENGTH_SHORT).show();

        activity.finish();
    }
}
