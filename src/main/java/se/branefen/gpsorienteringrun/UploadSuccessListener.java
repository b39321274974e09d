/*
 * Success callback for a ResourceUploader. It sets alreadyOnServer, then either hands control back
 * to prepareUpload or records the resource as downloaded. Maps and courses are recorded in the
 * user's Realtime Database resources, and maps, courses and results in the local shared-files
 * store, before completeUpload is called.
 */
package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseReference;

class UploadSuccessListener implements OnSuccessListener
{
	final ResourceUploader owner;
	
	UploadSuccessListener(ResourceUploader owner)
	{
		this.owner = owner;
	}
	
	@Override public void onSuccess(Object result)
	{
		owner.alreadyOnServer = true;
		// A fresh store is read from sharing.xml on each call, and the later save writes that copy
		// plus the new entry back over the file.
		SharedFilesStore shared = new SharedFilesStore(owner.context);
		// Private uploads and ids already in an uploaded list are uploaded again and not
		// recorded here.
		if(owner.isPrivate)
        {
        	ResourceUploader.prepareUpload(owner);
        	return;
        }
        if(shared.isKnownAny(owner.id))
        {
        	ResourceUploader.prepareUpload(owner);
        	return;
        }
        FirebaseDatabase dbOb = FirebaseDatabase.getInstance("https://app-database.example/");
        DatabaseReference dbRefOb = dbOb.getReference();
        // Mode 12 only updates the local store, and any other mode records nothing but still
        // reaches completeUpload.
        switch(owner.mode)
        {
        case 4:
        	dbRefOb.child("users").child(owner.userId).child("resources").child("downloaded_maps").child(owner.id).setValue(owner.itemName);
        	// addFile takes owner.name as the entry title and owner.title as its subcode.
        	shared.addFile(owner.mode, false, owner.id, owner.name, owner.title);
        	shared.save(owner.context);
        	break;
        	
        case 8:
        	dbRefOb.child("users").child(owner.userId).child("resources").child("downloaded_courses").child(owner.id).setValue(owner.itemName);
        	shared.addFile(owner.mode, false, owner.id, owner.name, owner.title);
        	shared.save(owner.context);
        	break;
        	
        case 12:
        	shared.addFile(owner.mode, false, owner.id, owner.name, owner.title);
        	shared.save(owner.context);
        	break;
        }
        owner.completeUpload(null);
	}
}
