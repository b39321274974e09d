/*
 * Holds track points in a raw Vector, in insertion order, beside four punch and pause flags
 * starting false.
 */
package se.branefen.gpsorienteringrun;

import java.util.Vector;

public class ItemCollection
{
	public boolean manualPunch = false;
	public boolean forcedPunch = false;
	public boolean paused = false;
	public boolean forcedResume = false;
	public Vector items = new Vector();
	public ItemCollection()
	{
	}
	public void addItem(TrackPoint tp)
	{
		items.add(tp);
	}
}
