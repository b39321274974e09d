/*
 * Reads a user's offline entries once the data arrives. It queues a download item for each entry
 * whose code the local store knows and whose key is not in the store's update list, then starts
 * the queued downloads. A cancelled read skips the queueing but still starts whatever is already
 * pending.
 */
package se.branefen.gpsorienteringrun;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class SyncDeviceListener implements ValueEventListener {

    final SynchronizeDeviceActivity activity;

    SyncDeviceListener(SynchronizeDeviceActivity act) {
        activity = act;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        SharedFilesStore store = new SharedFilesStore(activity.getApplicationContext());
        String code;
        for (DataSnapshot offlineEntry : dataSnapshot.getChildren()) {
            if (offlineEntry.child("code").exists()) {
                code = offlineEntry.child("code").getValue().toString();
            } else {
                code = "";
            }
            if (store.isCourseKnown(code)) {
                String name = offlineEntry.getKey();
                // The entry's key, not its code, is checked against updateList, so an entry
                // already listed there is not queued.
                if (!store.updateList.contains(name)) {
                    // Each item is built with type 8 and with the flag from isKnownAny for the
                    // same code.
                    activity.pendingDownloads.add(new CourseListItem(
                            activity, false, 8, store.isKnownAny(code), false, code, ""));
                }

            }
        }

            SynchronizeDeviceActivity.startDownloads(activity);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
         databaseError.getMessage();
        // Downloads start even on error, so the screen goes on with whatever pendingDownloads
        // already holds.
        SynchronizeDeviceActivity.startDownloads(activity);
    }
}
