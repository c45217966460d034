/*
 * Compares two Ship objects by subtracting their lengths, so a negative result puts the shorter
 * first; non-Ship arguments throw ClassCastException.
 */
package com.dalleno.CosmicPatrol;

import java.util.Comparator;

// Orders ships ascending by length
final class ShipLengthComparator implements Comparator {
	final Board owner;
	
	ShipLengthComparator(Board parent) {
		owner = parent;
	}
	
	public final int compare(Object a, Object b) {
		Ship shipA = (Ship) a;
		Ship shipB = (Ship) b;
		return shipA.length - shipB.length;
	}
}
