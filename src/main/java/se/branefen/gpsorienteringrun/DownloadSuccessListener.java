/*
 * Reacts to a successful download by unpacking the saved file under the owner's name and passing
 * the boolean outcome to finishDownload; the snapshot is ignored.
 */
package se.branefen.gpsorienteringrun;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

class DownloadSuccessListener implements OnSuccessListener
{
	final CourseDownloader owner; 
	final File file; 
	DownloadSuccessListener(CourseDownloader owner, File file)
	{
		this.owner = owner; 
		this.file = file; 
	}
	@Override
	public void onSuccess(Object snapshot)
	{
		// Unpack the downloaded file
		boolean result = owner.unpackFile(owner.name, file);
		owner.finishDownload(result);
	}
	
}
