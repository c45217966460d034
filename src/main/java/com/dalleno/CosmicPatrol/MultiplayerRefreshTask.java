/*
 * Runnable that only redraws the multiplayer activity's opponent UI when it is executed.
 */
package com.dalleno.CosmicPatrol;

final class MultiplayerRefreshTask implements Runnable {
    
    final ActMultiplayer multiplayer;
    
    MultiplayerRefreshTask(ActMultiplayer outer) {
        multiplayer = outer;
    }

    
    @Override
    public void run() {
        multiplayer.refreshOpponentUi();
    }
}
