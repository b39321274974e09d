package se.branefen.gpsorienteringrun;

/**
 * Converts between WGS84 latitude/longitude (decimal degrees)
 * and UTM strings with zone, latitude band, easting and northing.
 */
public class UtmConverter {
	private double tangent(double x) {
		return Math.tan(x);
	}

	/**
	 * Test if lat and lon are within valid range.
	 * @param lat latitude in [-90, 90]
	 * @param lon longitude in [-180, 180)
	 * @throws IllegalArgumentException if lat and lon are not in range.
	 */
	private void validateLatLon(double lat, double lon)
	{
		// Longitude 180 is rejected, so callers must wrap it to -180 first.
		if (lat < -90
		    ||  lat > 90
		    ||  lon < -180
		    ||  lon >= 180) {
			throw new IllegalArgumentException(
				"Legal ranges: latitude [-90,90],"
				+ " longitude [-180,180).");
		}
	}

	private double power(double x, double y) {
		return Math.pow(x, y);
	}

	private double sine(double x) {
		return Math.sin(x);
	}

	/**
	 * Go from decimal Lat/Lon to UTM in a single String.
	 * <p>
	 * Hard-coded reference data for WGS84 (aka EPSG:4326):
	 * a = 6378137, b = 6356752.314
	 * @param latitude: in degrees, WGS84
	 * @param longitude: in degrees, WGS84
	 * @return an UTM-formatted string of zone, latitude band, easting and northing separated by spaces.
	 */
	public String toUtm(double latitude, double longitude) 
	{
		//WGS-84
		double a = 6378137; //(crad1)
		double b = 6356752.314;  //(crad2)
		double k0 = 0.9996;        // Scale on central meridian
		// The K coefficients below use arc-second units, which is why this factor and the powers
		// of ten appear.
		double sinOneSecond = 4.84814e-06;  // Sine of one arc second

		double meanRadius = power(a * b, 0.5);  // Not used
		// For these radii e is about 0.0818.
		double e = Math.sqrt(1 - power(b / a, 2));    // eccentricity of ellipsoid
		double e1sq = e * e / (1 - e * e);    // square of eccentricity prime

		validateLatLon(latitude, longitude);
		double latRad = toRadians(latitude);
		double rhoDenominator = power(1 - power(e * sine(latRad), 2), 1.5);  // Not used
		double nu = a / power(1 - power(e * sine(latRad), 2), 0.5);   // radius of curvature

		// WGS84 zone lookup.
		int zone_number;
		// Examples: lon 18.07 gives 3 + 31 = zone 34, and lon -3 gives 177/6 = 29.5, so 29 + 1 =
		// zone 30.
		if (longitude < 0.0) {
			zone_number = (int)((180.0 + longitude) / 6.0) + 1;
		} else {
			zone_number = (int)(longitude / 6.0) + 31; // +31 counts eastern longitudes from zone 31
		}

		// Example: zone 34 has its central meridian at 6*34 - 183 = 21 degrees.
		double s = (6 *  zone_number) - 183.0; // central meridian of the zone

		// Meridional arc
		double m = 6367449.146 * latRad
			- 16038.42955 * sine(latRad*2)
			+ 16.83261333  * sine(latRad*4)
			- 0.021984404 *  sine(latRad * 6)
			+ 0.000312705  *  sine(latRad * 8); 

		double K1 = m * k0;
		double K2 = sine(latRad) * nu * cosine(latRad) * power(sinOneSecond, 2) * k0 * 100000000 / 2;
		double k3Base = Math.pow(cosine(latRad), 3) * (power(sinOneSecond, 4) * nu * sine(latRad)) / 24;
		// Example: lon 18.07 in zone 34 gives (18.07 - 21) * 3600 / 10000 = -1.0548.
		double p = (longitude - s) * 3600 / 10000;  // longitude difference in units of 10000 arc seconds
		double K3 = (power(e1sq, 2) * 4 * power(cosine(latRad), 4)
			+ (9 * e1sq * power(cosine(latRad), 2) + (5 - power(tangent(latRad), 2))))
			* k3Base * k0 * 1E16;
		double K4 = cosine(latRad) * nu * sinOneSecond * k0 * 10000;
		double K5 = (e1sq * power(cosine(latRad), 2) + (1 - power(tangent(latRad), 2)))
			* (nu / 6 * power(cosine(latRad) * sinOneSecond, 3)) * k0 * 1E12;

		// Sixth order terms, not used in the result
		double a6 = power(p * sinOneSecond, 6);
		double sinLat = sine(latRad);
		double cos5 = power(cosine(latRad), 5);
		double tan2 = power(tangent(latRad), 2);
		double tan4 = power(tangent(latRad), 4);
		double cos2 = power(cosine(latRad), 2);
		double sin2 = power(sine(latRad), 2);

		// This is the same zone number as above, zero-padded to two digits, so zone 9 becomes
		// "09".
		double zoneValue;
		double zoneOffset = 1;
		if (longitude < 0.0) {
			zoneValue = (longitude + 180.0) / 6.0;
		} else {
			zoneValue = longitude / 6.0;
			zoneOffset = 31;
		}
		String zoneStr = String.valueOf((int)(zoneValue + zoneOffset));
		if (zoneStr.length() == 1)
		{
			zoneStr = "0" + zoneStr;
		}
		
		String band = new LatitudeBandLetter(this).toBandLetter(latitude);

		// The central meridian maps to easting 500000 m. West of it p is negative and the easting
		// is below 500000.
		double utme = K5 * power(p, 3) + K4 * p + 500000;   // Easting.
		double utmn = power(p, 4) * K3 + (K2 * p * p + K1);  // Northing.
		if (latitude < 0)
		{
			// Southern latitudes get a 10,000,000 m false northing, so northings stay positive.
			utmn = utmn + 10000000;
		}
		return zoneStr + " " + band + " " + Double.toString(utme) + " " + Double.toString(utmn);
	}


	private double cosine(double x) {
		return Math.cos(x);
	}


	/***
	 * Go from UTM string to decimal degrees WGS84.
	 *
	 * @param utmStr zone, latitude band, easting and northing separated by spaces
	 * @return array of doubles: lat, lon in decimal degrees, WGS84.
	 */
	public double[] fromUtm(String utmStr) 
	{
		double [] retvec = {0,0};

		//Split utm components out
		String[] utm = utmStr.split(" ");
		// Input must be exactly "zone band easting northing" with single spaces. Missing parts
		// throw ArrayIndexOutOfBoundsException and bad numbers throw NumberFormatException.
		int zone =  Integer.parseInt(utm[0]);
		String latitudeZone = utm[1];
		double easting = Double.parseDouble(utm[2]);
		double northing = Double.parseDouble(utm[3]);

		// Bands south of the equator
		String hemisphere;
		// Only the band letter decides the hemisphere: A to M is south, anything else is north.
		if ("ACDEFGHJKLM".indexOf(latitudeZone) > -1)
		{
			hemisphere = "S";
		}
		else
		{
			hemisphere = "N";
		}

		//WGS-84
		final double equatorialRadius = 6378137; 
		final double e = 0.081819191;      // eccentricity
		final double e1sq = 0.006739497;   // square of eccentricity prime
		final double k0 = 0.9996;

		// The southern false northing is removed before the arc length is computed.
		double arc = (hemisphere.equals("S") ? 10000000 - northing : northing) / k0;
		double mu = arc / ((1 - power(e, 2) / 4 - power(e, 4) * 3 / 64
				- power(e, 6) * 5 / 256) * equatorialRadius);

		double ei = (1 - power(1 - e * e, 0.5)) / (power(1 - e * e, 0.5) + 1);
		double ca = ei * 3 / 2 - power(ei, 3) * 27 / 32;
		double cb = power(ei, 2) * 21 / 16 - power(ei, 4) * 55 / 32;
		double cc = power(ei, 3) * 151 / 96;
		double cd = power(ei, 4) * 1097 / 512;

		// Footprint latitude
		double phi = mu + ca * sine(mu * 2) + cb * sine(mu * 4) + cc * sine(mu * 6) + cd * sine(mu * 8);

		double nu = equatorialRadius / power(1 - power(sine(phi) * e, 2), 0.5);
		double rho = (1 - e * e) * equatorialRadius / power(1 - power(sine(phi) * e, 2), 1.5);
		double fact = tangent(phi) * nu / rho;

		// dx is positive west of the central meridian, which is why lonDelta is subtracted below.
		double dx = 500000 - easting;
		double dd = dx / (nu * k0);
		double tanSq = power(tangent(phi), 2);
		double cSq = power(cosine(phi), 2) * e1sq;
		double term3 = (10 * cSq + (tanSq * 3 + 5) - cSq * 4 * cSq - 9 * e1sq) * power(dd, 4) / 24;
		double term4 = (45 * tanSq * tanSq + (298 * cSq + (90 * tanSq + 61)) - 252 * e1sq - cSq * 3 * cSq)
				* power(dd, 6) / 720;

		// This default stays in use when the zone is 0 or negative.
		double centralMeridian = 3;
		double term6 = (tanSq * 2 + 1 + cSq) * power(dd, 3) / 6;
		double term7 = 8 * e1sq + (28 * tanSq + (5 - cSq * 2) - power(cSq, 2) * 3);
		double lonDelta = (dx / (nu * k0) - term6 + (power(tanSq, 2) * 24 + term7) * power(dd, 5) / 120)
				/ cosine(phi) * 180 / Math.PI;
		double lat = (phi - (dd * dd / 2 - term3 + term4) * fact) * 180 / Math.PI;

		if (zone > 0)
		{
			centralMeridian = zone * 6 - 183.0;
		}
		double lon = centralMeridian - lonDelta;

		// The latitude comes from the distance to the equator, so it is negated in the south.
		retvec[0] = hemisphere.equals("S") ? -lat : lat;
		retvec[1] = lon;
		return retvec;
	}

	public double toRadians(double angdeg) 
	{
		// Same result as Math.toRadians, up to rounding.
		double pi = 3.14159265358979323846 ;  // java.lang.Math.PI
		return (angdeg * pi / 180);

	}
}
