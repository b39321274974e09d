package se.branefen.gpsorienteringrun;

/**
 * Holds the manual and forced punch flags, both set from the constructor arguments.
 */
public class RunStatus {
    boolean manual = false;
    boolean forced = false;

    public RunStatus(long time, boolean manual, boolean forced) {
        this.manual = manual;
        this.forced = forced;
    }
}
