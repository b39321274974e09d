package se.branefen.gpsorienteringrun;

import android.widget.Toast;

/**
 * Failure handler for the storage delete started by DeleteFileClickListener; every path ends by
 * finishing the activity.
 */
class DeleteFailureCallback implements b.b.a.a.g.f {

    final DeleteFileClickListener owner;

    DeleteFailureCallback(DeleteFileClickListener o) {
        owner = o;
    }

    @Override
    public void a(Exception e) {
        owner.activity.progressDialog.dismiss();
        if (!owner.activity.isPrivate) {
            // Every exception reaching here is cast to b.b.b.u.i before its message and code are
            // read.
            String info = ((b.b.b.u.i)e).getMessage();

            // The file is already gone from storage: still drop the published entry and the local record
            if (((b.b.b.u.i) e).a()==-13010) {
                b.b.b.p.j.b("https://realtime-db.example/").a()
                        .b("users").b(owner.activity.userId).b("resources").b(owner.activity.publishedType).b(owner.activity.idCode)
                        .a((Object) null);
                SharedFilesStore store = new SharedFilesStore(owner.activity.getApplicationContext());
                store.removeFile(owner.activity.itemType, true, owner.activity.idCode);
                store.persist(owner.activity.getApplicationContext());
                // Result 219 is the same code the success path sets.
                owner.activity.setResult(219);
            } else {
                // Any other error code only shows a toast; nothing is removed and no result is
                // set.
                Toast.makeText(owner.activity, owner.activity.getString(R.string.failed_to_delete_data)+"\n"+info, Toast.LENGTH_SHORT).show();
            }
        }
        owner.activity.finish();
    }
}
