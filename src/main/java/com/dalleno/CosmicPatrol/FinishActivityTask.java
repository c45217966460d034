/*
 * Closes the battle activity when run; endBattle posts it with a delay.
 */
package com.dalleno.CosmicPatrol;

final class FinishActivityTask implements Runnable {
	final BattleUserLogic owner;
	
	FinishActivityTask(BattleUserLogic parent) {
		owner = parent;
	}
	
	public final void run() {
		owner.activity.finish();
	} 
}
