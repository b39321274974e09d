package se.branefen.gpsorienteringrun;

/**
 * Class used to hold coordinates.
 */
public class Coordinate 
{
	/**
	 * A plain latitude and longitude pair, with no range checking.
	 */
	public double latitude = 0.0; 
	public double longitude = 0.0; 
	
	/**
	 * Constructor
	 * @param latitude
	 * @param longitude
	 */
	public Coordinate(double latitude, double longitude)
	{
		this.latitude = latitude; 
		this.longitude = longitude; 
	}
	
	

}
