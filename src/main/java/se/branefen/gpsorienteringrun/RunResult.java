package se.branefen.gpsorienteringrun;

import java.util.Iterator;
import java.util.Vector;

public class RunResult {
	final RaceResult owner;

	public boolean started;
	public boolean finished;
	public boolean valid;
	
	private Vector legs;
	
	
	public RunResult(RaceResult owner) {
		this.owner = owner;
		this.started = false;
		this.finished = false;
		this.valid = false;
		this.legs = new Vector();
	}
	
	public double getTotalDistance() {
		double total = 0.0;
		for (Iterator legIter = this.legs.iterator(); legIter.hasNext(); ) {
            ItemCollection leg = (ItemCollection)legIter.next();
            total += owner.computeDistance(leg);
        }

		return total;
	}

	/**
	 * Only published legs count.
	 */
	public int countCompleted() {
		int count = 0;
		for (Iterator it = this.legs.iterator(); it.hasNext();) {
			ItemCollection l = (ItemCollection)it.next();
			if(l.published)
				count++;
		}
		return count;
	}

	public long getTotalTime() {
		long time = 0;
		for(Iterator it = this.legs.iterator(); it.hasNext(); ) {
			ItemCollection l = (ItemCollection)it.next();
			// Each leg must hold at least one track point, or firstElement throws.
			long start = ((TrackPoint)l.items.firstElement()).time;
			long end = ((TrackPoint)l.items.lastElement()).time;
			time += (end - start);
		}

		// This is an identity check. Every result except the owner's first entry gets 1000 added;
		// for example, legs of 5000 and 3000 give 9000.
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
