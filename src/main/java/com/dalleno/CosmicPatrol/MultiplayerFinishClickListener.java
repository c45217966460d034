/*
 * Handles the finish button: it disables the button, clears the opponent profile and redraws the
 * opponent UI without it, then asks the activity to finish with no message.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;
import android.view.View;

final class MultiplayerFinishClickListener implements View.OnClickListener {
    
    final ActMultiplayer multiplayer;
    
    MultiplayerFinishClickListener(ActMultiplayer outer) {
        multiplayer = outer;
    }

    
    @Override
    public void onClick(View view) {
        view.setEnabled(false);
        
        multiplayer.opProfile = null;
        multiplayer.refreshOpponentUi();
        
        if (Config.logDebug) {
            Log.d(ActMultiplayer.logTag, "User: finish");
        }
        
        multiplayer.askForFinish(null);
    }
}
