/*
 * Replays a remote new game request as a click on the local new game button. It clicks only when
 * no battle is running and the button exists and is enabled.
 */
package com.dalleno.CosmicPatrol;

final class NewGameButtonTask implements Runnable {
    
    final NetSetupComponentListener listener;

    NewGameButtonTask(NetSetupComponentListener outer) {
        listener = outer;
    }

    
    @Override
    public void run() {
        if (   (! listener.multiplayer.battleRunning)
            && (listener.multiplayer.playNewButton != null)
            && (listener.multiplayer.playNewButton.isEnabled())) {
            
            listener.multiplayer.playNewListener.onClick(listener.multiplayer.playNewButton);
        }
    }
}
