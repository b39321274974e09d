/*
 * Success callback for an upload task. It records the uploaded resource in the local shared-files
 * store and then ends the upload with a null message. For a private upload, the item is taken off
 * the private list. If it was already on the server, the change is also logged both locally and in
 * the user's updated_resources node in the database. A public upload is added to the shared files
 * instead.
 */
package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseReference;

import java.util.Date;

class ResultUploadSuccessHandler implements OnSuccessListener {
	final ResourceUploader receiver;

	ResultUploadSuccessHandler(ResourceUploader uploader) {
		this.receiver = uploader;
	}

	@Override
	public void onSuccess(Object result) {
		if(receiver.isPrivate) {
			// Private: remove it from the private items and, if it was already on the server, record it as an updated resource
			SharedFilesStore store = new SharedFilesStore(receiver.context);
			store.removePrivateItem(receiver.id);
			if(receiver.alreadyOnServer) {
				// The current time in milliseconds serves as the key of the update entry. The same
				// key is added to the local update list and used for all three database writes
				// below.
				String timestamp = Long.toString((new Date()).getTime());
				store.updateList.add(timestamp);
				// The three fields are written as separate setValue calls on the same
				// users/<userId>/updated_resources/<timestamp> path.
				DatabaseReference db = FirebaseDatabase.getInstance("https://app-database.example/").getReference();
				db.child("users")
				  .child(receiver.userId)
				  .child("updated_resources")
				  .child(timestamp)
				  .child("type")
				  .setValue(receiver.resourceType);
				db.child("users")
				  .child(receiver.userId)
				  .child("updated_resources")
				  .child(timestamp)
				  .child("subcode")
				  .setValue(receiver.title);
				db.child("users")
				  .child(receiver.userId)
				  .child("updated_resources")
				  .child(timestamp)
				  .child("code")
				  .setValue(receiver.id);
			}
			// The store is saved once, after both the removal and any update-list entry.
			store.save(receiver.context); 
		} else {
			// Not private: add it to the shared files
			SharedFilesStore store = new SharedFilesStore(receiver.context);
			// The uploader's mode, id, name and title are passed straight to addFile, with true as
			// the second argument.
			store.addFile(receiver.mode, true, receiver.id, receiver.name, receiver.title);
			store.save(receiver.context);
		}

		// Passing null here is how success is reported, as opposed to the failure handler, which
		// passes an exception message.
		receiver.completeUpload(null);
	}
}
