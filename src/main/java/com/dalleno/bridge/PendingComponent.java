/*
 * Holds an event source plus an endpoint, id, name and value; it has no methods, so its fields are
 * set and read directly.
 */
package com.dalleno.bridge;

final class PendingComponent {
	final EventSource bridge;
	BridgeEndpoint component;
	int id;
	String name;
	String value;
	
	PendingComponent(EventSource source) {
		this.bridge = source;
	}		
}
