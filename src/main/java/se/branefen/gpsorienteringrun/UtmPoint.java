/*
 * Parses "zone band easting northing": "33 V 500000 6500000" gives zone 33, zoneAndBand "33 V" and
 * easting 500000.
 */
package se.branefen.gpsorienteringrun;

public class UtmPoint {
    int zone;
    String zoneAndBand;
    double easting;
    double northing;

    public UtmPoint(String utm) {
        String[] s = utm.split(" ");
        zone = Integer.parseInt(s[0]);
        zoneAndBand = s[0] + " " + s[1];
        easting = Double.parseDouble(s[2]);
        northing = Double.parseDouble(s[3]);
    }
}
