package se.branefen.gpsorienteringrun;

/**
 * Plain holder that pairs the name of a file in a downloaded package with its size in bytes.
 */
class PackedFileEntry
{
	public long size;
	public String name; 
	public PackedFileEntry(CourseDownloader parent, String name, long size)
	{
		this.size = size; 
		this.name = name; 
	}
}
