/*
 * Declares one no-argument refresh callback that implementers must provide.
 */
package se.branefen.gpsorienteringrun;

public interface Refreshable
{
	void refresh();
}
