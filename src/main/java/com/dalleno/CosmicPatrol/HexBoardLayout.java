/*
 * Lays out a hex board whose even columns sit half a cell lower than odd ones; it keeps the base
 * width and origins but recomputes cell sizes from the column count alone.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;
import com.dalleno.board.Point2;

final class HexBoardLayout extends BoardLayout {
	final BoardView boardView;
	public final boolean hexMode = true;
	public final int hexInset;
	public final int hexRadius;
	
	public HexBoardLayout(BoardView parent, GameSettings board, int totalWidth, int totalHeight) {
		super(parent, board, totalWidth, totalHeight);
		boardView = parent;
		int uniformBoundingBox = Math.min(boardWidth, boardHeight);
		// cellWidth 70 gives hexInset 23, hexRadius 47 and cellHeight (int)(47*1.732...) = 81.
		cellWidth = (uniformBoundingBox-1)/settings.boardWidth;
		hexInset = cellWidth/3;
		hexRadius = cellWidth - hexInset;
		cellHeight = (int) (hexRadius * 1.7320508075688772);
		cellOriginX = (boardWidth - (cellWidth*settings.boardWidth + 1))/2 + originX;
		Log.d("BoardView", "HexAdapter: vWxH=" + boardWidth + "x" + boardHeight +
			", bWxH=" + settings.boardWidth + "x" + settings.boardHeight +
			", cell WxH=" + cellWidth + "x" + cellHeight +
			", radius=" + hexRadius);
	}
	
	public final void toCell(Point2 viewPoint, Point2 outPoint) {
		int cx, cy;
		cx = (viewPoint.getX()-cellOriginX)/cellWidth;
		// even columns are shifted down by half a cell
		cy = (viewPoint.getY()-originY - ((cx&1) == 0 ? cellHeight/2 : 0)) / cellHeight;
		outPoint.set(cx, cy);
	}

	/**
	 * Returns the cell centre: cell (2,3) with 70x81 cells gives x 175 and y 283, plus 40 for the
	 * even column (323), before origins are added.
	 */
	public final void toScreen(Point2 boardPoint, Point2 outScreen) {
		// x 
		int x = boardPoint.getX() * cellWidth + cellWidth/2;
		// y
		int y = boardPoint.getY() * cellHeight + cellHeight/2;
		if ((boardPoint.getX()&1) == 0) y += cellHeight/2;
		outScreen.set(x+cellOriginX, y+originY);
	}
}
