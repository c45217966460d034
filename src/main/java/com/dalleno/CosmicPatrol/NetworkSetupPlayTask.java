/*
 * Moves the network setup activity straight to the play state when run; it is posted once a remote
 * net-bridge has been stored.
 */
package com.dalleno.CosmicPatrol;

final class NetworkSetupPlayTask implements Runnable {
    
    final NetworkSetupBridgeListener listener;
    
    NetworkSetupPlayTask(NetworkSetupBridgeListener outer) {
        listener = outer;
    }
    

    @Override
    public void run() {
        listener.setup.changeState(NetState.STATE_PLAY);
    }
}
