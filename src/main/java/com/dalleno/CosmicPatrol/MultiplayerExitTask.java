/*
 * Final step of leaving the multiplayer screen. It shows pendingMessage as a long toast if one is
 * set, then unregisters the activity's listeners and finishes the activity; a null message means
 * no toast.
 */
package com.dalleno.CosmicPatrol;

import android.widget.Toast;

final class MultiplayerExitTask implements Runnable {
    
    final ActMultiplayer multiplayer;
    
    MultiplayerExitTask(ActMultiplayer outer) {
        multiplayer = outer;
    }

    
    @Override
    public void run() {
        if (multiplayer.pendingMessage != null) {
            Toast.makeText(multiplayer.context, multiplayer.pendingMessage, 
                    Toast.LENGTH_LONG).show();
        }
        multiplayer.unregisterListeners();
        multiplayer.finish();
    }
}
