/*
 * Runs on the handler and reports the finished animation to onOpHitAnimationDone.
 */
package com.dalleno.CosmicPatrol;

final class OpHitRunnable implements Runnable {
	final OpHitListener listener;
	
	OpHitRunnable(OpHitListener parent) {
		listener = parent;
	}
	
	public final void run() {
		listener.owner.onOpHitAnimationDone();
	}
}
