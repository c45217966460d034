/*
 * Copies the opponent profile from the app object into the multiplayer activity, then redraws the
 * opponent UI from it.
 */
package com.dalleno.CosmicPatrol;

final class NetSetupProfileUpdateTask implements Runnable {
    
    final NetSetupComponentListener listener;
    
    NetSetupProfileUpdateTask(NetSetupComponentListener outer) {
        listener = outer;
    }

    
    @Override
    public void run() {
        listener.multiplayer.opProfile = listener.multiplayer.app.getOpProfile();
        listener.multiplayer.refreshOpponentUi();
    }
}
