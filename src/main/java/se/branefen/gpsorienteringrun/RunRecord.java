package se.branefen.gpsorienteringrun;

/**
 * Plain holder that pairs a run name with its timestamp value.
 */
class RunRecord
{
	public long timestamp;
	public String name; 
	public RunRecord(CourseDownloader parent, String name, long timestamp)
	{
		this.timestamp = timestamp; 
		this.name = name; 
	}
}
