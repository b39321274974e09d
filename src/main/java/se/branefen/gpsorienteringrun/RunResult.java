/*
 * One run's legs of track points, with totals derived from them. Distance is delegated per leg to
 * the owning RaceResult. Time is summed from the first and last point of each leg. The owner is
 * also consulted to tell whether this run is its first entry.
 */
package se.branefen.gpsorienteringrun;

import java.util.Iterator;
import java.util.Vector;

public class RunResult {
	final RaceResult owner;

	public boolean manualPunch;
	public boolean forcedPunch;
	public boolean forcedResume;
	
	private Vector legs;
	
	
	public RunResult(RaceResult owner) {
		this.owner = owner;
		this.manualPunch = false;
		this.forcedPunch = false;
		this.forcedResume = false;
		this.legs = new Vector();
	}
	
	public double getTotalDistance() {
		double total = 0.0;
		for (Iterator legIter = this.legs.iterator(); legIter.hasNext(); ) {
            ItemCollection leg = (ItemCollection)legIter.next();
            // Distance per leg is computed by the owner, so this run holds no distance logic of
            // its own.
            total += owner.computeDistance(leg);
        }

		return total;
	}

	/**
	 * Only paused legs count.
	 */
	public int countPausedLegs() {
		int count = 0;
		for (Iterator it = this.legs.iterator(); it.hasNext();) {
			ItemCollection l = (ItemCollection)it.next();
			if(l.paused)
				count++;
		}
		return count;
	}

	public long getTotalTime() {
		long time = 0;
		for(Iterator it = this.legs.iterator(); it.hasNext(); ) {
			ItemCollection l = (ItemCollection)it.next();
			// Each leg must hold at least one point; an empty leg makes firstElement throw. For
			// example, a leg from 1000 ms to 61000 ms adds 60000.
			long start = ((TrackPoint)l.items.firstElement()).time;
			long end = ((TrackPoint)l.items.lastElement()).time;
			time += (end - start);
		}

		// The comparison is by identity. Any run other than the first element of the owner's legs
		// gets 1000 ms more, so a single leg of 60000 ms would total 61000.
		if(this != this.owner.legs.firstElement())
			time += 1000;

		return time;
	}

	public Vector getLegs() {
		return this.legs;
	}
	
	public boolean addLeg(ItemCollection leg) {
		return this.legs.add(leg);
	}
	
}
