package com.dalleno.bridge;

final class BtShutdownRunnable implements Runnable {
	final BtBridge bridge;
	
	BtShutdownRunnable(BtBridge bridge2) {
		this.bridge = bridge2;
	}
	
	/**
	 * Runs the blocking teardown off the calling thread.
	 */
	public final void run() {
        bridge.performShutdown();
	}
}
