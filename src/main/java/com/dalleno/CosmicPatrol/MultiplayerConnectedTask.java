package com.dalleno.CosmicPatrol;

final class MultiplayerConnectedTask implements Runnable {

    final MultiplayerBridgeListener listener;
    
    MultiplayerConnectedTask(MultiplayerBridgeListener outer) {
        listener = outer;
    }


    @Override
    public void run() {
        // Runs attachNetListener on the handler thread after savedId holds the new remote.
        listener.multiplayer.attachNetListener();
    }
}
