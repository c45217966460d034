/*
 * Abstract board of width by height cells kept in one flat array, leaving the geometry to
 * subclasses: sides, directions, moves, bounds and angles. A ship is attached with setShip, and
 * the shared GridCursor then walks the cells it covers, starting at the ship's row and column and
 * stepping along its direction. Each setShip call resets the cursor. A second ship cannot be
 * attached until the first is released with null.
 */
package com.dalleno.board;

import com.dalleno.CosmicPatrol.Ship;

import java.util.Random;

public abstract class CellGrid
{
    public final int width;
    public final int height;

    /**
     * setLayout casts this to GridCursor, so replacing it with another iterator type breaks setLayout.
     */
    protected GridIterator iterator = new GridCursor(this);
    /**
     * No code here assigns it, so getRingIterator returns null unless a subclass sets it.
     */
    protected GridIterator ringIterator = null;
    
    Object cells[];

    Ship ship = null; // iterator over this ship
    
    public void setShip(Ship _ship) { // set ship to shift through a grid, null to release
    	if (_ship != null && ship != null) throw new RuntimeException("Override CellConnectIterator!");
        ship = _ship;
        // re-cursor
        ((GridCursor)iterator).reset();
    }

    public final GridIterator getIterator() {
        return(iterator);
    }

    public final GridIterator getRingIterator() {
        return(ringIterator);
    }

    public CellGrid(int width_,int height_, Object[] cells_)
    {
        width = width_;
        height = height_;

        cells = cells_;
    }

    public abstract int   sideCount();
    public abstract int   cellIndex(Point2 pos);
    public abstract int   nextDirection(int direction);
    public abstract int   opposite(int direction);
    public abstract boolean  isInside(int row,int col);
    public abstract boolean  isInside(Point2 pos);
    public abstract void move(Point2 pos, int direction);
    public abstract void move(Point2 pos, int direction, int length);
    public abstract int  adjustRow(Point2 left, Point2 middle, Point2 right);
    public abstract float angle( byte val);
    public abstract byte  randomDirection(Random rand);
}
