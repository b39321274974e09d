/*
 * Failure listener for a CourseDownloader's storage request. It writes the downloader's
 * errorMessage, which is a localized not-found text with the downloader's name for a missing
 * object and the exception's own message otherwise. It then calls finishDownload(false).
 */
package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.storage.StorageException;

class LoadErrorHandler implements OnFailureListener {

    final CourseDownloader downloader;

    LoadErrorHandler(CourseDownloader courseDownloader) {
        this.downloader = courseDownloader;
    }

    @Override
    public void onFailure(Exception exception) {
        // -13010: the requested file was not found
        if (((StorageException) exception).getErrorCode() == StorageException.ERROR_OBJECT_NOT_FOUND) {
            this.downloader.errorMessage = this.downloader.context.getString(R.string.file_not_found) + "  " + this.downloader.context.getString(R.string.code) + ": " + this.downloader.name;
        } else {
            this.downloader.errorMessage = exception.getMessage();
        }

        this.downloader.finishDownload(false);
    }
}
