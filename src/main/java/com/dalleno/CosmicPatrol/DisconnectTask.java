/*
 * Posted by the router listener after it clears opponentId, so that onDisconnected runs on the
 * ui-thread.
 */
package com.dalleno.CosmicPatrol;

// called by router
final class DisconnectTask implements Runnable{
	final BattleRouterListener listener;
	
	DisconnectTask(BattleRouterListener listener){
		this.listener = listener;
	}
	
	@Override
	final public void run(){
		listener.logic.onDisconnected();
	}
}
