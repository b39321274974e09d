package se.branefen.gpsorienteringrun;

/**
 * Success handler for the storage delete started by DeleteFileClickListener.
 */
class DeleteSuccessCallback implements b.b.a.a.g.g {

    final DeleteFileClickListener owner;

    DeleteSuccessCallback(DeleteFileClickListener o) {
        owner = o;
    }

    @Override
    public void a(Object o) {
        //success
        owner.activity.progressDialog.dismiss();
        // For private items nothing is cleaned up and no result is set; the activity just
        // finishes.
        if (!owner.activity.isPrivate) {
            // Drop the published entry from the user's resources and the local record
            b.b.b.p.j.b("https://realtime-db.example/").a()
                    .b("users").b(owner.activity.userId).b("resources").b(owner.activity.publishedType).b(owner.activity.idCode)
                    .a((Object) null);
            SharedFilesStore store = new SharedFilesStore(owner.activity.getApplicationContext());
            store.removeFile(owner.activity.itemType, true, owner.activity.idCode);
            store.persist(owner.activity.getApplicationContext());
            // Result 219 is set only for non-private items.
            owner.activity.setResult(219);

        }
        owner.activity.finish();
    }
}
