/*
 * Replays a remote continue request as a local click on the continue button. It clicks only when
 * no battle is running and the button exists and is enabled, so a remote request cannot start a
 * game the local UI would refuse.
 */
package com.dalleno.CosmicPatrol;

final class ContinueButtonTask implements Runnable {
    
    final NetSetupComponentListener listener;
    
    ContinueButtonTask(NetSetupComponentListener outer) {
        listener = outer;
    }
    
    @Override
    public void run() {
        if (   (! listener.multiplayer.battleRunning)
            && (listener.multiplayer.continueButton != null)
            && (listener.multiplayer.continueButton.isEnabled())) {
            
            listener.multiplayer.continueListener.onClick(listener.multiplayer.continueButton);
        }
    }
}
