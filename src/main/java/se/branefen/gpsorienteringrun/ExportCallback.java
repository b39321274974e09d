package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;

import java.io.File;

class ExportCallback implements OnSuccessListener
{
	final CourseDownloader owner; 
	final File file; 
	ExportCallback(CourseDownloader owner, File file)
	{
		this.owner = owner; 
		this.file = file; 
	}
	@Override
	public void onSuccess(Object arg0)
	{
		FileDownloadTask.TaskSnapshot task = (FileDownloadTask.TaskSnapshot) arg0;
		// Save task
		boolean result = owner.unpackFile(owner.name, file);
		owner.finishDownload(result);
	}
	
}
