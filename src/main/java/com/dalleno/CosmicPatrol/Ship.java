package com.dalleno.CosmicPatrol;

import com.dalleno.board.Point2;

/**
 * A ship is a game piece to be placed on a battleboard. 
 * It has a length (i.e. size) and can be placed in variating directions. 
 * 
 */
public final class Ship {
	
    /** The first coordinate of the ship position */
    public int row = 0;
    
    /** The second coordinate of the ship position */
    public int col = 0;
    
    /** The ship length */
    public byte length = 0;
    
    /** The direction index, as used by the board layout */
    public byte direction = 0;
    
    /** The current state; 1 means placed, 3 means sunk */
    public byte state;

    /** The number of hits taken; the ship is sunk when it equals length */
    public byte hitCount = 0;

    /**
     * Construct a ship instance
     */
    public Ship(final int length) {
    	this.length = (byte)length;
        direction = 0;
        state = 0;
    }

    /**
     * Create new instance of a Ship, with the same characteristics as source
     */
    public Ship(final Ship source) {
        this.copyFrom(source);
    }

    @Override
    public final String toString() {
    	String extra = (Config.verbose) ? row + "" + col + "," : "";
        return new String("Ship("+extra+"len:"+this.length+",dir:"+this.direction+""+this.state+")");
    }

    public final boolean sameAs(final Ship other) {
    	return (this.row     == other.row) &&
    		   (this.col     == other.col) &&
    		   (this.length == other.length) && 
    		   (this.direction == other.direction) &&
    		   (this.state == other.state);
    }

    /**
     * Copy characteristics from the source to the destination Ship
     */
    public final void copyFrom(final Ship source) {
        row = source.row;
        col = source.col;
        length = source.length;
        direction = source.direction;
        state = source.state;
        hitCount = source.hitCount;
    }

    public final void setPosition(final Point2 newPosition) {
        row = newPosition.getX();
        col = newPosition.getY();
    }

    public final Point2 getPosition() {
        return new Point2(row, col);
    }

    final boolean isPlaced() {
        return state == 1;
    }

    /**
     * Checks whether the ship is completely sunk
     */
    final boolean isSunk() {
        return (state == 3);
    }

}
