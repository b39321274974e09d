// Stand-in for Firebase Realtime Database's DataSnapshot: the key and value of a node at one moment.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public DataSnapshot child(String path) {
        String joined = FirebaseDatabase.join("", path);
        return new DataSnapshot(FirebaseDatabase.key(joined), FirebaseDatabase.get(value, joined));
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.get(value, path) != null;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Only casts, apart from turning numbers into Integer or Long, while Firebase also maps a node
     * onto a plain Java class.
     */
    public <T> T getValue(Class<T> valueType) {
        if (value instanceof Number && valueType == Integer.class)
            return valueType.cast(((Number) value).intValue());
        if (value instanceof Number && valueType == Long.class)
            return valueType.cast(((Number) value).longValue());
        return valueType.cast(value);
    }

    // Direct children, sorted by key.
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
        return children;
    }
}
