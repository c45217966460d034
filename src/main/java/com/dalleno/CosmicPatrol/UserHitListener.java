/*
 * Forwards the end of the user's miss animation to the owner's handler, which runs
 * UserHitRunnable.
 */
package com.dalleno.CosmicPatrol;

import com.dalleno.board.AnimationEndListener;

final class UserHitListener implements AnimationEndListener {
	final BattleUserLogic owner;
	
	UserHitListener(BattleUserLogic parent) {
		owner = parent;
	}
	
	public final void onAnimationEnd() {
		owner.handler.post(new UserHitRunnable(this));
	}
}
