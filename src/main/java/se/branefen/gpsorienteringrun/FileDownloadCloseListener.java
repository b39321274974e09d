/*
 * Closes the FileDownloadActivity it was built with, whichever dialog button was pressed.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class FileDownloadCloseListener implements DialogInterface.OnClickListener {
    final FileDownloadActivity activity;

    FileDownloadCloseListener(FileDownloadActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
