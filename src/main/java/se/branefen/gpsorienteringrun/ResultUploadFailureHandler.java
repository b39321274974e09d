/*
 * Failure callback for an upload task. It ends the upload by passing the exception's message to
 * the uploader's completeUpload.
 */
package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnFailureListener;

class ResultUploadFailureHandler implements OnFailureListener {
	final ResourceUploader receiver;

	ResultUploadFailureHandler(ResourceUploader uploader) {
		this.receiver = uploader;
	}

	@Override
	public void onFailure(Exception exception) {
		receiver.completeUpload(exception.getMessage());
	}
}
