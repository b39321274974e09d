// Stand-in for Firebase Realtime Database's Query: a node of the in-memory tree, optionally only the
// children whose keys are >= a start key (orderByKey().startAt(key), plain string order).
package com.google.firebase.database;

import java.util.TreeMap;

public class Query {
    final String path;
    final String start;

    Query(String path, String start) {
        this.path = path;
        this.start = start;
    }

    public Query orderByKey() {
        return this;
    }

    public Query startAt(String value) {
        return new Query(path, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(this, listener);
    }

    @SuppressWarnings("unchecked")
    DataSnapshot snapshot(Object root) {
        Object value = FirebaseDatabase.get(root, path);
        if (start != null && value instanceof TreeMap) {
            TreeMap<String, Object> children = new TreeMap<>(((TreeMap<String, Object>) value).tailMap(start));
            value = children.isEmpty() ? null : children;
        }
        return new DataSnapshot(FirebaseDatabase.key(path), value);
    }
}
