package com.dalleno.CosmicPatrol;

final class NetSetupConnectTask implements Runnable {
    
    final NetSetupComponentListener listener;

    NetSetupConnectTask(NetSetupComponentListener outer) {
        listener = outer;
    }

    
    @Override
    public void run() {
        // Runs onNetSetupConnected on multiplayer.handler after opponentId has been set.
        listener.multiplayer.onNetSetupConnected();
    }
}
