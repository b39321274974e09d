package se.branefen.gpsorienteringrun;

/**
 * One GPS fix of the recorded track. pdop holds the fix accuracy in metres.
 */
public class TrackPoint
{
	public long time;
	public double latitude;
	public double longitude;
	public int pdop;
	public double elevation;

	public TrackPoint(long time, double latitude, double longitude, int pdop, double elevation)
	{
		this.time = time;
		this.latitude = latitude;
		this.longitude = longitude;
		this.pdop = pdop;
		this.elevation = elevation;
	}
}
