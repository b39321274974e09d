/*
 * Handles a failed cloud-storage delete started by DeleteFileClickListener. It closes the spinner,
 * and for a published item it either treats a missing object as already deleted and removes the
 * database entry and local record, or shows the error. The activity finishes in every case.
 */
package se.branefen.gpsorienteringrun;
import com.google.firebase.database.FirebaseDatabase;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.storage.StorageException;

import android.widget.Toast;

class DeleteFailureCallback implements OnFailureListener {

    final DeleteFileClickListener owner;

    DeleteFailureCallback(DeleteFileClickListener o) {
        owner = o;
    }

    @Override
    public void onFailure(Exception e) {
        owner.activity.progressDialog.dismiss();
        // Private items get no message and no cleanup; the activity just closes.
        if (!owner.activity.isPrivate) {
            // Every exception reaching here is cast to StorageException before its message and code are
            // read.
            String info = ((StorageException) e).getMessage();

            // The file is already gone from storage: still drop the published entry and the local record
            if (((StorageException) e).getErrorCode() == StorageException.ERROR_OBJECT_NOT_FOUND) {
                // Same node as in DeleteSuccessCallback:
                // users/userId/resources/publishedType/idCode; writing null removes it.
                FirebaseDatabase.getInstance("https://realtime-db.example/").getReference()
                        .child("users").child(owner.activity.userId).child("resources").child(owner.activity.publishedType).child(owner.activity.idCode)
                        .setValue(null);
                SharedFilesStore store = new SharedFilesStore(owner.activity.getApplicationContext());
                store.removeFile(owner.activity.itemType, true, owner.activity.idCode);
                store.save(owner.activity.getApplicationContext());
                // Result code 219 tells the caller the item is gone, as on a successful delete.
                owner.activity.setResult(219);
            } else {
                // The storage error text goes on a new line under the localized failure message.
                Toast.makeText(owner.activity, owner.activity.getString(R.string.failed_to_delete_data)+"\n"+info, Toast.LENGTH_SHORT).show();
            }
        }
        // On any other error no result is set, so the caller gets the default cancelled result.
        owner.activity.finish();
    }
}
