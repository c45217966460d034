package com.dalleno.CosmicPatrol;

/**
 * A container for ships, that stores a copy of the ship too
 */
public final class ShipPair {
	public Ship ship;
	public Ship shipCopy = null;
	
	public ShipPair(Ship model) {
		ship = model;
		shipCopy = new Ship(ship);
	}
	
}
