// Stand-in for Firebase Storage's StorageReference: a path in one in-memory bucket of byte arrays,
// read and written only on the main thread (by StorageTask).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StorageReference {
    private static final Map<String, byte[]> objects = new HashMap<>();
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String key : pathString.split("/"))
            if (!key.isEmpty())
                joined.append(joined.length() == 0 ? "" : "/").append(key);
        return new StorageReference(joined.toString());
    }

    // destination is a file:// Uri.
    public FileDownloadTask getFile(Uri destination) {
        return new FileDownloadTask(() -> {
            Files.write(new File(destination.getPath()).toPath(), bytes());
            return new FileDownloadTask.TaskSnapshot();
        });
    }

    // source is a file:// Uri.
    public UploadTask putFile(Uri source) {
        return new UploadTask(() -> {
            objects.put(path, Files.readAllBytes(new File(source.getPath()).toPath()));
            // The upload succeeds with null here, where Firebase's UploadTask succeeds with an
            // UploadTask.TaskSnapshot.
            return null;
        });
    }

    public Task<Uri> getDownloadUrl() {
        return new StorageTask<Uri>(() -> {
            bytes();
            return Uri.parse("gs://bucket/" + path);
        }) {
        };
    }

    public Task<Void> delete() {
        return new StorageTask<Void>(() -> {
            bytes();
            objects.remove(path);
            return null;
        }) {
        };
    }

    private byte[] bytes() throws StorageException {
        byte[] data = objects.get(path);
        if (data == null)
            throw new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location.");
        return data;
    }
}
