/*
 * Starts deleting an item's file from cloud storage. It shows a spinner, builds the storage path
 * from the activity's prefix, subfolder and id, and hands the outcome to DeleteSuccessCallback or
 * DeleteFailureCallback. Both callbacks reach the activity through this listener.
 */
package se.branefen.gpsorienteringrun;
import com.google.firebase.storage.FirebaseStorage;
import app.scanner.util.RaceUtils;

import android.app.ProgressDialog;
import android.view.View;

class DeleteFileClickListener implements View.OnClickListener {

    final FileDeleteOnServerActivity activity;

    DeleteFileClickListener(FileDeleteOnServerActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View view) {
        // The dialog is kept on the activity so that either callback can dismiss it.
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Private items get a spinner with no message and no cancel listener.
        if (!activity.isPrivate) {
            activity.progressDialog.setMessage(activity.getString(R.string.deleting_file_from_server));
            activity.progressDialog.setOnCancelListener(activity.cancelDialogListener);
        }
        activity.progressDialog.show();

        String fileName;
        // With a non-empty subfolder, "/" is appended to it before the path is built.
        if (!activity.subfolder.equals(""))
            activity.subfolder = activity.subfolder + "/";

        // Example: idCode "abc" with subfolder "x" gives the path folderPrefix + "x/abc.koc".
        String courseFileName = activity.idCode + ".koc";
        // Type 4 items are stored under the name RaceUtils.unpackPairs derives from the id, with
        // the .koe extension instead of .koc.
        if (activity.itemType == 4) {
            fileName = RaceUtils.unpackPairs(activity.idCode) + ".koe";
        } else {
            fileName = courseFileName;
        }

        // Delete the file from cloud storage; the callbacks clean up and close the activity
        FirebaseStorage.getInstance().getReference().child(activity.folderPrefix + activity.subfolder + fileName).delete()
                .addOnSuccessListener(new DeleteSuccessCallback(DeleteFileClickListener.this))
                .addOnFailureListener(new DeleteFailureCallback(DeleteFileClickListener.this));
    }

}
