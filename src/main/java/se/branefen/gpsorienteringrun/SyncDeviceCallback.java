/*
 * Reads the device's synced resource entries from the database. It queues a download for each
 * entry that has a code and is not already in the local update list. Both outcomes continue the
 * sync with startResourceCheck, so a failed read only skips the queuing.
 */
package se.branefen.gpsorienteringrun;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class SyncDeviceCallback implements ValueEventListener {
    final SynchronizeDeviceActivity activity;
    SyncDeviceCallback(SynchronizeDeviceActivity activity) { this.activity = activity; }
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        for (DataSnapshot child : dataSnapshot.getChildren()) {
            SharedFilesStore private_store = new SharedFilesStore(activity.getApplicationContext());
            String type = child.child("type").getValue().toString();
            // The types course, map and result map to 8, 4 and 12; any other type keeps -1 and is
            // still queued.
            int data_type = -1;
            if (type.equals("course")) {
                data_type = 8;
            } else if (type.equals("map")) {
                data_type = 4;
            } else if (type.equals("result")) {
                data_type = 12;
            }
            String subcode = "";
            if (child.child("subcode").exists()) {
                subcode = child.child("subcode").getValue().toString();
            }
            String scode = "";
            if (child.child("code").exists()) {
                scode = child.child("code").getValue().toString();
            }
            String code = child.getKey();
            // Skips entries whose key is already listed locally, and entries without a code value.
            if (!private_store.updateList.contains(code) &&  !scode.equals("")) {
                SynchronizeDeviceActivity.queueDownload(activity, new CourseListItem(activity, true, data_type, false, false, scode, subcode));
            }
        }
        activity.startResourceCheck();
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        databaseError.getMessage();
        activity.startResourceCheck();
    }
}
