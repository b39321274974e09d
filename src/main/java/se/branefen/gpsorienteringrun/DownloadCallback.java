/*
 * Reports a finished download; on success CourseDownloader passes the package title as message.
 */
package se.branefen.gpsorienteringrun;

public interface DownloadCallback {
    public void onComplete(String id, boolean success, String message);
}
