/*
 * Mutable latitude and longitude pair; the no-argument constructor leaves both at zero.
 */
package se.branefen.gpsorienteringrun;

public class LatLng
{
	public double latitude = 0; 
	public double longitude = 0; 

	public LatLng()
	{
		latitude = 0; 
		longitude = 0; 
	}

	public LatLng(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude; 
	}

}
