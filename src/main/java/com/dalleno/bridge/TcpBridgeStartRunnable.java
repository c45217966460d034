package com.dalleno.bridge;

final class TcpBridgeStartRunnable implements Runnable {	
	final EventSource bridge;
	
	TcpBridgeStartRunnable(EventSource source) {
		this.bridge = source;
	}	
	
	/**
	 * The bridge is added only if connect returns true. connectThread is cleared either way.
	 */
	public final void run() {
		bridge.stopServer();
		NetBridge newBridge = new NetBridge(bridge);
		if(newBridge.connect(bridge.targetAddress, bridge.targetPort)) {
			synchronized(bridge.bridges) {
				bridge.bridges.add(newBridge);
			}
		}
		bridge.connectThread = null;
	}
}
