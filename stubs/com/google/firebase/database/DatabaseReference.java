// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the one in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {
    DatabaseReference(String path) {
        super(path, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(FirebaseDatabase.join(path, pathString));
    }

    // null deletes the node.
    public Task<Void> setValue(Object value) {
        FirebaseDatabase.set(path, value);
        return Tasks.forResult(null);
    }
}
