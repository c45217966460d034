/*
 * Runnable that redraws the opponent UI; its body is the same as MultiplayerRefreshTask's.
 */
package com.dalleno.CosmicPatrol;

final class MultiplayerRetryTask implements Runnable {

    final ActMultiplayer multiplayer;
    
    MultiplayerRetryTask(ActMultiplayer outer) {
        multiplayer = outer;
    }

    @Override
    public void run() {
        multiplayer.refreshOpponentUi();
    }
}
