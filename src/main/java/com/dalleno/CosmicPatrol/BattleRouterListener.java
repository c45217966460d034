package com.dalleno.CosmicPatrol;

import android.util.Log;

import com.dalleno.bridge.BridgeEndpoint;

/**
 * The listener of the {@link com.dalleno.CosmicPatrol.BattleLogicCore BattleLogicCore} at the router.
 */
final class BattleRouterListener implements BridgeEndpoint {
	
	/**
	 * The logic the events are forwarded to
	 */
	final BattleLogicCore logic;
	
	/**
	 * A simple constructor.
	 * Nothing else done here.
	 * @param logic - The logic, reference is set here.
	 */
	 BattleRouterListener(BattleLogicCore logic){
		this.logic = logic;
	}

	/**
	 * May run off the ui-thread, so messages are queued and parsed later on the handler's thread.
	 */
	@Override
	/**
	 * The implementation of the router output
	 * here buffered and then parsed later from the ui thread 
	 */
	public final void onMessage(int from, String msgType, String msg) {
			Thread currentThread = Thread.currentThread();
			
            if (Config.debug) Log.d(BattleConstants.tag, logic.logPrefix + "router-interface::onMessageReceived() from thread: " + currentThread.getId());
            if (Config.debug) Log.d(BattleConstants.tag, logic.logPrefix + "[" + logic.connectionId + "] got msg! state:" + logic.state + ", from:" +  from + ", kind:" + msgType + ", msg:" + msg);


			// Messages from id 0 or from any component other than the current opponent are
			// dropped.
			if(from != 0 && from == logic.opponentId){
				// Exactly one parse task is posted per accepted message, which parseMessage relies
				// on when polling.
				if(!logic.messageQueue.offer(msgType, msg)){
					throw new RuntimeException("Fatal: too much messages in queue, should not happen!");
				}else{
					logic.handler.post(new MessageParseTask(this));
				}
			} // else nop
	}


    /**
     * A component has been removed from the router
     *
     * If it is the opponent, the {@link com.dalleno.CosmicPatrol.BattleLogicCore BattleLogicCore}
     * is informed on the ui-thread.
     * 
     * @param componentId The id of the removed component
     */
	@Override
	public final void onComponentRemoved(int componentId) {
		// opponent disconnected!
		if (componentId == logic.opponentId) {
            Log.i(BattleConstants.tag, logic.logPrefix + "opponent " + componentId + " DISconnected");

			// Reset before posting, so further messages from the removed component are dropped at
			// once.
			logic.opponentId = 0;
			logic.handler.post(new DisconnectTask(this)); // handle on ui-thread
		
		}
		
	}


    /**
     * A component has been added to the router
     *
     * If it is a battle logic, it becomes the opponent and the
     * {@link com.dalleno.CosmicPatrol.BattleLogicCore BattleLogicCore} is informed on the ui-thread.
     *
     * @param name Name of the added component
     * @param kind Kind of that component
     * @param componentId The id of the added component
     */
	@Override
	public final void onComponentAdded(String name, String kind, int componentId) {
		// Only components of the battle kind become the opponent; the latest one replaces any
		// earlier opponent.
		if (kind.equals(BattleConstants.MODNAME_KIND)
				&& componentId != 0) {
			// BattleLogicCore connected, we're now ready for sending!
			
			if(componentId == logic.opponentId){
                Log.w(BattleConstants.tag, logic.logPrefix + "opponent " + componentId + " reconnects!");
			}else{
				if(logic.opponentId != 0){
                    Log.w(BattleConstants.tag, logic.logPrefix + "opponent " + logic.opponentId + " OVERRIDE with " + componentId);
				}
			}
			
            Log.i(BattleConstants.tag, logic.logPrefix + "opponent " + componentId + ", name:" + name + ", role:" + kind + " on-connected"); 
			// Set before posting, so onConnected sees a non-zero opponentId when it sends the
			// dump.
			logic.opponentId  = componentId;
			logic.handler.post(new ConnectTask(this)); // handle on ui-thread
		}
		
	}


    /**
     * return the interface kind
     * @return the kind of the interface
     */
	@Override
	public final String getKind() {
		return BattleConstants.MODNAME_KIND;
	}

	@Override
	public final String getName() {
		return "BattleLogicCore";
	}

	@Override
	public final int getMask() {
		// The mask is the current connection id, and is 0 while detached.
		return logic.connectionId;
	}
	
}
