/*
 * After a successful storage delete, closes the spinner. For a published item it also removes the
 * entry under the user's resources in the database and the record in SharedFilesStore, then sets
 * result 219. The activity finishes either way.
 */
package se.branefen.gpsorienteringrun;
import com.google.firebase.database.FirebaseDatabase;
import com.google.android.gms.tasks.OnSuccessListener;

class DeleteSuccessCallback implements OnSuccessListener {

    final DeleteFileClickListener owner;

    DeleteSuccessCallback(DeleteFileClickListener o) {
        owner = o;
    }

    @Override
    public void onSuccess(Object o) {
        //success
        owner.activity.progressDialog.dismiss();
        // Private items skip the cleanup and only close.
        if (!owner.activity.isPrivate) {
            // Drop the published entry from the user's resources and the local record
            FirebaseDatabase.getInstance("https://realtime-db.example/").getReference()
                    .child("users").child(owner.activity.userId).child("resources").child(owner.activity.publishedType).child(owner.activity.idCode)
                    .setValue(null);
            // A fresh store is built from the application context, changed, and written back with
            // save.
            SharedFilesStore store = new SharedFilesStore(owner.activity.getApplicationContext());
            store.removeFile(owner.activity.itemType, true, owner.activity.idCode);
            store.save(owner.activity.getApplicationContext());
            owner.activity.setResult(219);

        }
        // A successful delete always ends the screen.
        owner.activity.finish();
    }
}
