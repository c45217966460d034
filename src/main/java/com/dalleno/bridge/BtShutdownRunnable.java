/*
 * Runs performShutdown on the thread created by BtBridge.shutdown.
 */
package com.dalleno.bridge;

final class BtShutdownRunnable implements Runnable {
	final BtBridge bridge;
	
	BtShutdownRunnable(BtBridge bridge) {
		this.bridge = bridge;
	}
	
	public final void run() {
        bridge.performShutdown();
	}
}
