package se.branefen.gpsorienteringrun;

import java.util.Vector;

/**
 * Collects legs in the order added; neither constructor argument is stored.
 */
class LegList {
	Vector legs;

	// The placeholder argument is not used
	LegList(RaceResult owner, Placeholder placeholder)
	{
		this.legs = new Vector();
	}

	public boolean addLeg(ItemCollection leg)
	{
		return legs.add(leg);
	}

}
