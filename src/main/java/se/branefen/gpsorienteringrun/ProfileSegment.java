package se.branefen.gpsorienteringrun;

/**
 * One pixel column of the result profile: time since start, distance, altitude, speed and leg.
 */
class ProfileSegment {
    long time;
    double distance;
    double altitude;
    double smoothedAltitude = 0;
    double speed;
    int leg;

    ProfileSegment(ResultProfileActivity owner, long time, double distance, double altitude, double speed, int leg) {
        this.time = time;
        this.distance = distance;
        this.altitude = altitude;
        this.speed = speed;
        this.leg = leg;
    }
}
