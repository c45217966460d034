package com.dalleno.bridge;

final class TcpBridgeStartRunnable implements Runnable {	
	final EventSource bridge;
	
	TcpBridgeStartRunnable(EventSource bridge2) {
		this.bridge = bridge2;
	}	
	
	/**
	 * The bridge is added only if connect2 returns true. startThread is cleared either way.
	 */
	public final void run() {
		bridge.prepare();
		NetBridge newBridge = new NetBridge(bridge);
		if(newBridge.connect2(bridge.remoteAddress, bridge.remotePort)) {
			synchronized(bridge.connections) {
				bridge.connections.add(newBridge);
			}
		}
		bridge.startThread = null;
	}
}
