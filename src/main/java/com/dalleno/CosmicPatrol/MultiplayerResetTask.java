/*
 * When run, this task first announces a profile update and then redraws the opponent UI, in that
 * order.
 */
package com.dalleno.CosmicPatrol;

final class MultiplayerResetTask implements Runnable {

    final ActMultiplayer multiplayer;
    
    MultiplayerResetTask(ActMultiplayer outer) {
        multiplayer = outer;
    }

    
    @Override
    public void run() {
        multiplayer.announceProfileUpdate();
        multiplayer.refreshOpponentUi();
    }
}
