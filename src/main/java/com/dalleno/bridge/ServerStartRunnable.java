package com.dalleno.bridge;

final class ServerStartRunnable implements Runnable {	
	final EventSource bridge;
	
	ServerStartRunnable(EventSource source) {
		this.bridge = source;
	}
	/**
	 * Runs stopServer() of the event source on the thread that runs this.
	 */
	public final void run() {
		bridge.stopServer();
	}
}
