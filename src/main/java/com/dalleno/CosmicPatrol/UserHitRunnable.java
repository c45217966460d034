/*
 * Runs on the handler and reports the user's finished shot animation to onUserHitAnimationDone.
 */
package com.dalleno.CosmicPatrol;

final class UserHitRunnable implements Runnable {
	final UserHitListener listener;
	
	UserHitRunnable(UserHitListener parent) {
		listener = parent;	
	} 
	
	public final void run() {
		listener.owner.onUserHitAnimationDone();
	}
}
