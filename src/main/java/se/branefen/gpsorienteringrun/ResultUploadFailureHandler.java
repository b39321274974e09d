package se.branefen.gpsorienteringrun;

class ResultUploadFailureHandler implements b.b.a.a.g.f {
	final ResourceUploader receiver;

	ResultUploadFailureHandler(ResourceUploader uploader) {
		this.receiver = uploader;
	}

	@Override
	public void a(Exception exception) {
		// Reports failure with the exception message; success passes null instead.
		receiver.completeUpload(exception.getMessage());
	}
}
