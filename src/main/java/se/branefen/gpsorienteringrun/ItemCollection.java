package se.branefen.gpsorienteringrun;

import java.util.Vector;

/**
 * items holds TrackPoint objects in insertion order, and all flags start false.
 */
public class ItemCollection
{
	public boolean finished = false;
	public boolean valid = false;
	public boolean published = false;
	public boolean dirty = false;
	public Vector items = new Vector();
	public ItemCollection()
	{
	}
	public void addItem(TrackPoint tp)
	{
		items.add(tp);
	}
}
