/*
 * Receives the list of published entries and marks the activity's code as published if it appears
 * as a child key. It then queues that code as the one item and starts downloading from index zero.
 */
package se.branefen.gpsorienteringrun;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class FileDownloadCallback implements ValueEventListener {
    final FileDownloadActivity activity;
    FileDownloadCallback(FileDownloadActivity activity) { this.activity = activity; }
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        for (DataSnapshot child : dataSnapshot.getChildren()) {
            String parentName = child.getKey();
            // Only ever sets published to true, so an earlier true value is kept.
            if (parentName.equals(activity.code)) {
                activity.published = true;
            }
        }
        activity.items.add(activity.code);
        activity.total = activity.items.size();
        activity.index = 0;
        activity.downloadNext();
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A failed lookup still starts the download; only the error message is recorded.
        activity.errorMessage = databaseError.getMessage();
        activity.items.add(activity.code);
        activity.total = activity.items.size();
        activity.index = 0;
        activity.downloadNext();
    }
}
