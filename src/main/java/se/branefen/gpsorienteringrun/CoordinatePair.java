/*
 * Holds two LatLng points, first and second, set once in the constructor and only read back
 * through getters.
 */
package se.branefen.gpsorienteringrun;

public class CoordinatePair {
    private LatLng first, second;

    public CoordinatePair(LatLng first, LatLng second) {
        this.first = first;
        this.second = second;
    }

    public LatLng getSecond() {
        return second;
    }

    public LatLng getFirst() {
        return first;
    }
}
