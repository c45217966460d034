/*
 * Maps between screen points and cells of a square grid, using the base layout's sizes and
 * origins.
 */
package com.dalleno.CosmicPatrol;

import com.dalleno.board.Point2;

final class SquareBoardLayout extends BoardLayout {
	final BoardView boardView;
	
	public SquareBoardLayout(BoardView parent, GameSettings board, int width, int height) {
		super(parent, board, width, height);	
		boardView = parent;
	}
	/**
	 * Offsets are divided by cell size, so any point inside a cell maps to it; an offset of 175
	 * with width 70 gives column 2.
	 */
	public final void toCell(Point2 viewPoint, Point2 outPoint) {
		final int dx = viewPoint.getX()-cellOriginX;
		final int dy = viewPoint.getY()-originY;
		outPoint.set(dx/cellWidth, dy/cellHeight); 
	}
	
	public final void toScreen(Point2 boardPoint, Point2 outScreen) {
		int x = boardPoint.getX() * cellWidth + cellWidth/2;
		int y = boardPoint.getY() * cellHeight + cellHeight/2;
		outScreen.set(x+cellOriginX, y+originY);
	}
}
