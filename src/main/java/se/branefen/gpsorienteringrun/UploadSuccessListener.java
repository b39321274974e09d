package se.branefen.gpsorienteringrun;

import android.net.Uri;

class UploadSuccessListener implements b.b.a.a.g.g
{
	final ResourceUploader owner;
	
	UploadSuccessListener(ResourceUploader owner)
	{
		this.owner = owner;
	}
	
	@Override public void a(Object result)
	{
		Uri uri = (Uri) result;
		// Set before the checks, so it is true on every path, including the failure exits.
		owner.skipped = true;
		// A fresh store reads sharing.xml again, so entries saved elsewhere since are seen.
		SharedFilesStore shared = new SharedFilesStore(owner.context);
		// Private uploads and ids already in an uploaded list are reported as failures and never
		// recorded.
		if(owner.isPrivate)
        {
        	owner.uploadFailed();
        	return;
        }
        if(shared.isKnownAny(owner.id))
        {
        	owner.uploadFailed();
        	return;
        }
        b.b.b.p.j dbOb = b.b.b.p.j.b("https://app-database.example/");
        b.b.b.p.h dbRefOb = dbOb.a();
        switch(owner.mode)
        {
        // Maps and courses are also recorded remotely under users/<userId>/resources; results are
        // saved only locally. Each case saves right after addFile.
        case 4:
        	dbRefOb.b("users").b(owner.userId).b("resources").b("downloaded_maps").b(owner.id).a((Object) owner.itemName);
        	shared.addFile(owner.mode, false, owner.id, owner.name, owner.title);
        	shared.save(owner.context);
        	break;
        	
        case 8:
        	dbRefOb.b("users").b(owner.userId).b("resources").b("downloaded_courses").b(owner.id).a((Object) owner.itemName);
        	shared.addFile(owner.mode, false, owner.id, owner.name, owner.title);
        	shared.save(owner.context);
        	break;
        	
        case 12:
        	shared.addFile(owner.mode, false, owner.id, owner.name, owner.title);
        	shared.save(owner.context);
        	break;
        }
        // Reached for any mode, including ones that record nothing.
        owner.complete(null);
	}
}
