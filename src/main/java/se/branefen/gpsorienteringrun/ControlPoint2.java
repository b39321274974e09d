package se.branefen.gpsorienteringrun;

public class ControlPoint2 {
    int number;
    String name;
    double latitude;
    double longitude;

    public ControlPoint2(String aLine) {
        String[] s = aLine.split(" ");
        number = Integer.parseInt(s[0]);
        name = s[0] + " " + s[1];
        latitude = Double.parseDouble(s[2]);
        longitude = Double.parseDouble(s[3]);
    }
}
