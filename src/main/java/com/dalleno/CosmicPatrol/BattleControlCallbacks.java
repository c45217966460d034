/*
 * Actions the battle control buttons forward: fire, radar and jump.
 */
package com.dalleno.CosmicPatrol;

public interface BattleControlCallbacks {
	void onFire();
	void onRadar();
	void onJump();
}
