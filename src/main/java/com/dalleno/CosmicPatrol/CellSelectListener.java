package com.dalleno.CosmicPatrol;

import com.dalleno.board.Point2;

/**
 * Receives the cell that a board view reports as tapped.
 */
public interface CellSelectListener {
	// Returns false if the move was not allowed. True if it was accepted
	public boolean selectCell(Point2 cellPoint);
}
