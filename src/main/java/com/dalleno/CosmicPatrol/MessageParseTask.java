/*
 * One task is posted per queued message, so each run parses exactly one buffered message.
 */
package com.dalleno.CosmicPatrol;

final class MessageParseTask  implements Runnable{
	final BattleRouterListener listener;
	
	MessageParseTask(BattleRouterListener listener){
		this.listener = listener;
	}
	
	final public void run() {
		listener.logic.parseMessage();
	}
}
