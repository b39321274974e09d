package se.branefen.gpsorienteringrun;

class UploadFailureListener implements b.b.a.a.g.f
{
	final ResourceUploader owner;
	
	UploadFailureListener(ResourceUploader owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void a(Exception ex)
	{
		// Every failure goes to uploadFailed; the exception itself is not inspected.
		owner.uploadFailed();
	}
	
}
