/*
 * Callback of a named receiver for added or removed components and for messages.
 */
package com.dalleno.bridge;

public interface BridgeCallback {

	String getName();
	
	// notifications:
	void onComponentRemoved(int localId);
	void onComponentAdded(String name, String kind, int localId);
	void onMessage(int senderId, String kind, String msg);	
}
