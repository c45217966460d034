/*
 * Fits a square board into a view: the width is snapped down to 1080, 720, 480 or 320 pixels and
 * centred, and cell sizes and origins come from the settings' cell counts. Subclasses convert
 * between screen points and cells.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;
import com.dalleno.board.Point2;

abstract class BoardLayout {
	// Populated in the constructor.
	int cellOriginX;
	int originX;
	int originY;
	int cellWidth;
	int cellHeight;
	int boardWidth;
	int boardHeight;
	GameSettings settings;
	final BoardView view;
	
	public BoardLayout(BoardView parent, GameSettings board, int width, int height) {
		view = parent;
		settings = null;
		originX = originY = 0;
		if (DebugFlags.checkConsistency) {
			Log.d("BoardView", "BoardSize: " + width + "x" + height);
		}
		if (width >= 1080) {
			originX = (width - 1080)/2;
			width = 1080;
		} else if (width >= 720) {
			originX = (width - 720)/2;
			width = 720;
		} else if (width >= 480) {
			originX = (width - 480)/2;
			width = 480;
		} else if (width >= 320) {
			originX = (width - 320)/2;
			width = 320;
		} else {
			originX = 0;
		}
		settings = board;
		boardWidth = Math.min(width, height);
		boardHeight = boardWidth;
		// One pixel per grid line is reserved: a 720-wide board of 10 cells gives (720-11)/10 =
		// 70, and cellOriginX centres the 701-pixel grid.
		cellWidth = (boardWidth-(settings.boardWidth+1)) / settings.boardWidth;
		cellHeight = (boardHeight-(settings.boardHeight+1)) / settings.boardHeight;
		cellOriginX = (boardWidth - (cellWidth*settings.boardWidth + 1))/2 + originX;
		originY = (height-boardHeight)/2;
	}
	
	abstract void toCell(Point2 screen, Point2 board);
	abstract void toScreen(Point2 board, Point2 screen);
}
