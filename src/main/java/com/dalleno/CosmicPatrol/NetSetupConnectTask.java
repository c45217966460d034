package com.dalleno.CosmicPatrol;

final class NetSetupConnectTask implements Runnable {
    
    final NetSetupComponentListener listener;

    NetSetupConnectTask(NetSetupComponentListener outer) {
        listener = outer;
    }

    
    @Override
    public void run() {
        // Runs announceProfileUpdate on multiplayer.handler after opponentId has been set.
        listener.multiplayer.announceProfileUpdate();
    }
}
