// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree, whatever URL is
// given, starting from the class path resource /firebase-database.json. Values are String, Long,
// Double, Boolean or a Map of children; value listeners are called on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final List<Registration> registrations = new CopyOnWriteArrayList<>();
    // Maps are never changed once stored: a write copies the maps on its path.
    private static Object root = load();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance(String url) {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(join("", path));
    }

    static synchronized void set(String path, Object value) {
        Object old = root;
        // No key is checked here, while Firebase rejects paths containing '.', '#', '$', '[' or
        // ']' with a DatabaseException.
        root = put(old, path.isEmpty() ? new String[0] : path.split("/"), 0, convert(value));
        for (Registration r : registrations) {
            DataSnapshot now = r.query.snapshot(root);
            if (!Objects.equals(r.query.snapshot(old).getValue(), now.getValue()))
                post(r, now);
        }
    }

    static synchronized void listen(Query query, ValueEventListener listener) {
        Registration r = new Registration(query, listener);
        registrations.add(r);
        post(r, query.snapshot(root));
    }

    static void unlisten(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.path.equals(query.path)
                && Objects.equals(r.query.start, query.start));
    }

    private static void post(Registration r, DataSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registrations.contains(r))
                r.listener.onDataChange(snapshot);
        });
    }

    // Returns node with value stored under keys[i..]; maps left empty are removed.
    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length)
            return value;
        TreeMap<String, Object> map = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = put(map.get(keys[i]), keys, i + 1, value);
        if (child == null)
            map.remove(keys[i]);
        else
            map.put(keys[i], child);
        return map.isEmpty() ? null : map;
    }

    static Object get(Object node, String path) {
        for (String key : path.split("/"))
            if (!key.isEmpty())
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    static String join(String base, String path) {
        StringBuilder joined = new StringBuilder(base);
        for (String key : path.split("/"))
            if (!key.isEmpty())
                joined.append(joined.length() == 0 ? "" : "/").append(key);
        return joined.toString();
    }

    static String key(String path) {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    // Maps (and JSON objects) become TreeMaps without null or empty children; integral numbers Long.
    private static Object convert(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.opt(key));
            }
            value = map;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = convert(entry.getValue());
                if (child != null)
                    map.put(String.valueOf(entry.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            return number.doubleValue() == number.longValue() ? (Object) number.longValue() : (Object) number.doubleValue();
        }
        // Other objects, such as plain Java classes, are stored as they are, whereas Firebase
        // serializes their public fields and getters into child nodes.
        return value == JSONObject.NULL ? null : value;
    }

    private static Object load() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-database.json")) {
            return convert(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
