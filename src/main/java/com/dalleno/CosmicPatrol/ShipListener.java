/*
 * Callback through which a Board reports fleet events to a listener.
 */
package com.dalleno.CosmicPatrol;

public interface ShipListener
{
	public void onFleetEvent(Board eventSource);
}
