/*
 * On each tick, requests a redraw of the board view; postInvalidate works from any thread.
 */
package com.dalleno.CosmicPatrol;

import com.dalleno.board.TickCallback;

final class RedrawListenerImpl implements TickCallback {
	final BoardView view;
	
	RedrawListenerImpl(BoardView boardView) {
		view = boardView;
	}
	
	public final void onTick() {
		view.postInvalidate();
	}
}
