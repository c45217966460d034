package com.dalleno.bridge;

final class BtBridgeStartRunnable implements Runnable {
	final EventSource bridge;
	
	BtBridgeStartRunnable(EventSource source) {
		this.bridge = source;
	}
	
	/**
	 * The bridge is added as soon as its connect thread runs. connectThread is cleared either way.
	 */
	public final void run() {
		bridge.stopServer();
		BtBridge newBridge = new BtBridge(bridge);
		if(newBridge.connectDevice(bridge.targetDevice)) {
			synchronized(bridge.bridges) {
				bridge.bridges.add(newBridge);	
			}
		}
		bridge.connectThread = null;
	}
}
