package com.dalleno.bridge;

final class BtBridgeStartRunnable implements Runnable {
	final EventSource bridge;
	
	BtBridgeStartRunnable(EventSource bridge2) {
		this.bridge = bridge2;
	}
	
	/**
	 * The bridge is added as soon as its connect thread runs. startThread is cleared either way.
	 */
	public final void run() {
		bridge.prepare();
		BtBridge newBridge = new BtBridge(bridge);
		if(newBridge.connectDevice(bridge.pendingDevice)) {
			synchronized(bridge.connections) {
				bridge.connections.add(newBridge);	
			}
		}
		bridge.startThread = null;
	}
}
