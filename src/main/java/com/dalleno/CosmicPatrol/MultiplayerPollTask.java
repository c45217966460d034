package com.dalleno.CosmicPatrol;

final class MultiplayerPollTask implements Runnable {
    
    final ActMultiplayer multiplayer;
    
    MultiplayerPollTask(ActMultiplayer outer) {
        multiplayer = outer;
    }

    
    @Override
    public void run() {
        // Each run calls checkConnection once; this task does not reschedule itself.
        multiplayer.checkConnection();
    }
}
