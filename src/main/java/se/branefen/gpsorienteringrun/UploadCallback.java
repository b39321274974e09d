/*
 * Receives a ResourceUploader outcome: the id, a success flag and a failure message.
 */
package se.branefen.gpsorienteringrun;

public interface UploadCallback {

    void onUploadDone( String id, boolean result, String message );

}
