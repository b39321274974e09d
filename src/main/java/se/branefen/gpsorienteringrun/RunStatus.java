package se.branefen.gpsorienteringrun;

/**
 * Holds the active and complete flags, both set from the constructor arguments.
 */
public class RunStatus {
    boolean active = false;
    boolean complete = false;

    public RunStatus(long time, boolean act, boolean comp) {
        active = act;
        complete = comp;
    }
}
