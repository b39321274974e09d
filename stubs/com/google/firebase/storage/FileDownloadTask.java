// Stand-in for Firebase Storage's FileDownloadTask: the download of an object into a local file.
package com.google.firebase.storage;

import java.util.concurrent.Callable;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(Callable<TaskSnapshot> work) {
        super(work);
    }

    // The result of a finished download.
    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
