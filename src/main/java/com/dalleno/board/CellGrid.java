package com.dalleno.board;

import com.dalleno.CosmicPatrol.Ship;

import java.util.Random;

/**
 * Grid of width by height cells backed by the given cells array. Subclasses define how positions
 * map to indexes.
 */
public abstract class CellGrid
{
    public final int width;
    public final int height;

    /**
     * setShip casts this to GridCursor, so replacing it with another iterator type breaks setShip.
     */
    protected GridIterator iterator = new GridCursor(this);
    protected GridIterator reverseIterator = null;
    
    Object cells[];

    Ship currentShip = null; // iterator over this ship
    
    /**
     * Only one ship at a time: setting a ship while another is set throws, so pass null first. The
     * cursor is reset, which throws if the ship does not fit inside the grid.
     */
    public void setShip(Ship _ship) { // set ship to shift through a grid, null to release
    	if (_ship != null && currentShip != null) throw new RuntimeException("Override CellConnectIterator!");
        currentShip = _ship;
        // re-cursor
        ((GridCursor)iterator).reset();
    }

    public final GridIterator getIterator() {
        return(iterator);
    }

    public final GridIterator getReverseIterator() {
        return(reverseIterator);
    }

    public CellGrid(int width_,int height_, Object[] cells_)
    {
        width = width_;
        height = height_;

        cells = cells_;
    }

    public abstract int   size();
    public abstract int   indexOf(Point2 i);
    public abstract int   cellOf(int index);
    public abstract boolean  isInside(int row,int col);
    public abstract boolean  isInside(Point2 pos);
    public abstract void setCell(Point2 pos, int value);
    public abstract void setCell(Point2 pos, int stream, int height);
    public abstract int  pack(Point2 pos, Point2 cursor, Point2 connect);
    public abstract int  mapIndex(int pack);
    public abstract float toFloat( byte val);
    public abstract byte  randomByte(Random rand);
}
