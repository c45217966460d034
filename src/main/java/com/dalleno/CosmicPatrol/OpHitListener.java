/*
 * Forwards an own-board animation's end to the owner's handler, which then runs OpHitRunnable.
 */
package com.dalleno.CosmicPatrol;

import com.dalleno.board.AnimationEndListener;

final class OpHitListener implements AnimationEndListener {
	final BattleUserLogic owner;
	
	OpHitListener(BattleUserLogic parent) {
		owner = parent;
	}
	
	public final void onAnimationEnd() {
		owner.handler.post(new OpHitRunnable(this));
	}
}
