package se.branefen.gpsorienteringrun;

import java.io.File;

class ExportCallback implements b.b.a.a.g.g
{
	final CourseDownloader owner; 
	final File file; 
	ExportCallback(CourseDownloader owner, File file)
	{
		this.owner = owner; 
		this.file = file; 
	}
	@Override
	public void a(Object arg0)
	{
		b.b.b.u.c task = (b.b.b.u.c)arg0; 
		// Save task
		boolean result = owner.saveTaskText(owner.name, file);
		owner.updateExportStatus(result);
	}
	
}
