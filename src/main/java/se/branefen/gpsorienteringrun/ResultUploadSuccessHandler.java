package se.branefen.gpsorienteringrun;

import java.util.Date;

class ResultUploadSuccessHandler implements b.b.a.a.g.g {
	final ResourceUploader receiver;

	ResultUploadSuccessHandler(ResourceUploader uploader) {
		this.receiver = uploader;
	}

	@Override
	public void a(Object result) {
		// Both branches save the store before completeUpload runs.
		if(receiver.isPrivate) {
			// Private: remove it from the private items and, if skipped, record it as an updated resource
			SharedFilesStore store = new SharedFilesStore(receiver.context);
			store.removePrivateItem(receiver.id);
			if(receiver.skipped) {
				// The same millisecond timestamp keys the local update list and the database
				// entry, so they match.
				String timestamp = Long.toString((new Date()).getTime());
				store.updateList.add(timestamp);
				b.b.b.p.h db = b.b.b.p.j.b("https://app-database.example/").a();
				// Records type, subcode (the title) and code (the id) under
				// users/<userId>/updated_resources/<timestamp>.
				db.b("users")
				  .b(receiver.userId)
				  .b("updated_resources")
				  .b(timestamp)
				  .b("type")
				  .a((Object) receiver.resourceType);
				db.b("users")
				  .b(receiver.userId)
				  .b("updated_resources")
				  .b(timestamp)
				  .b("subcode")
				  .a((Object) receiver.title);
				db.b("users")
				  .b(receiver.userId)
				  .b("updated_resources")
				  .b(timestamp)
				  .b("code")
				  .a((Object) receiver.id);
			}
			store.save(receiver.context); 
		} else {
			// Not private: add it to the shared files
			SharedFilesStore store = new SharedFilesStore(receiver.context);
			store.addFile(receiver.mode, true, receiver.id, receiver.name, receiver.title);
			store.save(receiver.context);
		}

		// A null argument reports success; the failure handler passes the exception message.
		receiver.completeUpload(null);
	}
}
