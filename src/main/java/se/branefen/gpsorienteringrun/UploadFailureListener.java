package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnFailureListener;

class UploadFailureListener implements OnFailureListener
{
	final ResourceUploader owner;
	
	UploadFailureListener(ResourceUploader owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onFailure(Exception ex)
	{
		// Every failure (the object is not there yet) starts the upload; the exception itself is not inspected.
		ResourceUploader.prepareUpload(owner);
	}
	
}
