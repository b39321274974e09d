/*
 * When the delete dialog is cancelled, a short cancelled message is shown and the owning activity
 * is finished, so cancelling ends the whole delete screen and not just the dialog.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.widget.Toast;

class DeleteCancelListener implements DialogInterface.OnCancelListener {

    final FileDeleteOnServerActivity activity;

    DeleteCancelListener(FileDeleteOnServerActivity activity) { this.activity = activity; }

    @Override
    public void onCancel(DialogInterface dialog) {
        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.cancelled), Toast.LENGTH_SHORT).show();
        activity.finish();
    }
}
