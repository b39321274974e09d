/*
 * Single-method callback; implementers supply onFinished to react when work ends.
 */
package se.branefen.gpsorienteringrun;

public interface DoneCallback {
    void onFinished();
}
