// Stand-in for Firebase Storage's UploadTask: the upload of a local file; its result is not read.
package com.google.firebase.storage;

import java.util.concurrent.Callable;

public class UploadTask extends StorageTask<Void> {
    UploadTask(Callable<Void> work) {
        super(work);
    }
}
