/*
 * Runnable that hands its stored argument array to the uploader's writeArchiveAndUpload when run.
 */
package se.branefen.gpsorienteringrun;

class UploadRunnable implements Runnable {	
	final ResourceUploader receiver;
    final String[] args;

    UploadRunnable(ResourceUploader uploader, String[] arguments) {
    	this.receiver = uploader;
    	this.args = arguments;
    }
    
    @Override
    public void run() {
        receiver.writeArchiveAndUpload(args);
    }
}
