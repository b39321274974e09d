package se.branefen.gpsorienteringrun;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class FileDownloadCallback implements ValueEventListener {
    final FileDownloadActivity a_;
    FileDownloadCallback(FileDownloadActivity a) { a_ = a; }
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        for (DataSnapshot child : dataSnapshot.getChildren()) {
            String parentName = child.getKey();
            if (parentName.equals(a_.code)) {
                a_.published = true;
            }
        }
        a_.items.add(a_.code);
        a_.total = a_.items.size();
        a_.index = 0;
        a_.downloadNext();
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        a_.errorMessage = databaseError.getMessage();
        a_.items.add(a_.code);
        a_.total = a_.items.size();
        a_.index = 0;
        a_.downloadNext();
    }
}
