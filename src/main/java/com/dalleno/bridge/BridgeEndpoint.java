/*
 * Callback that also reports a kind string and an id mask.
 */
package com.dalleno.bridge;

public interface BridgeEndpoint extends BridgeCallback {
	
	String getKind();	
	int getMask();
}
