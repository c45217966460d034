/*
 * Iterator over the cells covered by the grid's current ship. reset checks that both ends of the
 * ship lie inside the grid and puts the cursor on the ship's start. Each next returns the cell
 * under the cursor, then moves one step along the ship's direction, for ship.length cells. With no
 * ship the position is (-1,-1).
 */
package com.dalleno.board;

final class GridCursor implements GridIterator
{
    private int count;
    private Point2 position;

    final CellGrid grid;

    GridCursor(CellGrid _grid)
    {
        grid = _grid;
        position = new Point2();
        count = 0;
    }

    public final void reset()
    {
        if (grid.ship != null) {
            // start cell of the ship
            Point2 start = grid.ship.getPosition();
            // end cell: moved along the ship's direction
            Point2 end = grid.ship.getPosition();
            // The end is the start moved length-1 steps: a ship of length 3 covers its start plus
            // two moves.
            grid.move(end,grid.ship.direction, grid.ship.length - 1);
            if (!grid.isInside(start) || !grid.isInside(end)) {
                throw new RuntimeException("Cannot iterate over missplaced ship: " + grid.ship);
            }
        }
        count = 0;

        if (grid.ship != null) {
            position.set(grid.ship.row, grid.ship.col);
        } else {
            position.set(-1,-1);
        }
    }

    @Override
    public final boolean hasNext() {
        return(count < grid.ship.length);
    }

    @Override
    public final Object next()
    {
        Object val = null;

        if (count < grid.ship.length) {
            int index = grid.cellIndex(position);
            grid.move(position, grid.ship.direction);
            count++;
            val = grid.cells[index];
        }

        return(val);
    }

    @Override
    public final Point2 position() {
        return(position);
    }

    @Override
    public final int  index() {
        // After next, position and index already refer to the following cell, not the one just
        // returned.
        return(grid.cellIndex(position));
    }

    @Override
    public final void remove() {
        throw new RuntimeException("not supported by this iterator");
    }

}
