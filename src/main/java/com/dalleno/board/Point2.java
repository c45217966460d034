/*
 * Mutable integer pair of row and column, copied or reassigned in place through set.
 */
package com.dalleno.board;

public final class Point2
{
    public Point2(int _row, int _col) {
        set(_row,_col);
    }
    public Point2() {
        row = 0;
        col = 0;
    }
    public Point2(Point2 other) {
        row = other.row;
        col = other.col;
    }

    private int row,col;

    /**
     * getX returns the row and getY the column; toString labels them x and y the same way.
     */
    public final int getX() {
        return(row);
    }
    public final int getY() {
        return(col);
    }

    public final void set(Point2 other)
    {
        row = other.row;
        col = other.col;
    }

    public final void set(int _row, int _col)
    {
        row = _row;
        col = _col;
    }

    @Override
    public   final String toString() {
        return("x:"+row+",y:"+col);
    }

}
