/*
 * Holds one board cell: the ship on it, if any, and a flag byte where 0x01 marks a cell next to a
 * ship, 0x02 a shot cell and 0x80 a blocked cell. With consistency checks on, the mark methods
 * throw when shooting a blocked or already shot cell or tagging a blocked one.
 */
package com.dalleno.CosmicPatrol;

public final class BoardCell {
	public Ship ship;
	private byte state;
	
	public BoardCell()
	{
		ship = null;
		state = 0;
	}
	
	public final void clear() {
		state = 0;
	}
	
	public final void block() {
		// Replaces every flag with the blocked bit alone; as a byte, -128 is 0x80.
		state = -128;
	}
	
	public final void markShot() {
		if (DebugFlags.checkConsistency) {
			// These checks run only when DebugFlags.checkConsistency is set.
			if ((state & 0x80) != 0)
				throw new RuntimeException("Trying to shoot at blocked cell!");
			if ((state & 0x02) != 0)
				throw new RuntimeException("Trying to shoot at already shoot cell!");
		}
		state |= 0x02;
	}
	
	public final void markNearShip() {
		if (DebugFlags.checkConsistency && (state & 0x80) != 0)
			throw new RuntimeException("Trying to tag_nearship at blocked cell!");
		state |= 0x01;
	}
	
	
	public final boolean isMarked() {
		return (state != 0);
	}
	
	public final boolean isEmpty() {
		return (state == 0);
	}
	
	public final boolean isBlocked() {
		return ((state&0x80) != 0);
	}
	
	/**
	 * Shootable means not shot and not blocked; near-ship cells count only when the argument is
	 * true.
	 */
	public final boolean isShootable(boolean nearTagsBlock) {
		return (!isShot() && !isBlocked() && (nearTagsBlock || !isNearShip()));
	}
	
	public final boolean isShot() {
		return ((state&0x02) != 0);
	}
	
	public final boolean isNearShip() {
		return ((state&0x01) != 0);
	}
	public final boolean hasNoShip() {
		return (ship == null);
	}
	public final boolean hasShip() {
		return (ship != null);
	}
	
	public final String toString() {
		return new String(
			  "Cell "
			+ (ship == null ? "\u00B7" : "W")
			+ " tag " + Integer.toHexString(state)
		);
	}
	
	// Don't clear the nearship flag.
	public void unmarkShot() {
		if (DebugFlags.checkConsistency && !isShot()) { 
			throw new RuntimeException("removeShootTag(), but cell not shoot");
		}
		state &= ~0x02;
	}
}
