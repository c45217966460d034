package com.dalleno.CosmicPatrol;

// called by router
final class ConnectTask implements Runnable{
	/**
	 * Posted by the listener so onConnected runs on the handler's thread.
	 */
	final BattleRouterListener listener;
	
	ConnectTask(BattleRouterListener listener){
		this.listener = listener;
	}
	
	/**
	 * called on ui-thread
	 */
	@Override
	final public void run(){
		listener.logic.onConnected();
	}
}
