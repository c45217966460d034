package com.dalleno.board;

/**
 * Walks the length cells covered by the current ship, starting at its row and col and stepping
 * along its direction.
 */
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

    /**
     * Checks that both ends of the ship lie inside the grid and throws otherwise. Without a ship,
     * the position becomes (-1,-1) and count 0.
     */
    public final void reset()
    {
        if (grid.currentShip != null) {
            // start cell of the ship
            Point2 start = grid.currentShip.getPosition();
            // end cell: moved along the ship's direction
            Point2 end = grid.currentShip.getPosition();
            grid.setCell(end,grid.currentShip.direction, grid.currentShip.length - 1);
            if (!grid.isInside(start) || !grid.isInside(end)) {
                throw new RuntimeException("Cannot iterate over missplaced ship: " + grid.currentShip);
            }
        }
        count = 0;

        if (grid.currentShip != null) {
            position.set(grid.currentShip.row, grid.currentShip.col);
        } else {
            position.set(-1,-1);
        }
    }

    @Override
    public final boolean hasNext() {
        // Valid only while a ship is set.
        return(count < ((Ship) grid.currentShip).length);
    }

    @Override
    public final Object next()
    {
        Object val = null;

        if (count < grid.currentShip.length) {
            // The index is taken before the step, so the first value is the start cell. Once count
            // reaches length, null is returned.
            int index = grid.indexOf(position);
            grid.setCell(position, grid.currentShip.direction);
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
        return(grid.indexOf(position));
    }

    @Override
    public final void remove() {
        throw new RuntimeException("not supported by this iterator");
    }

}
