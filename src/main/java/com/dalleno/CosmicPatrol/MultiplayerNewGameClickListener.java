/*
 * Handles the new game button. When both a bridge handle and an opponent are present, it sends
 * "net new" to the opponent and starts ActSetupBoard for a result with request code 41.
 */
package com.dalleno.CosmicPatrol;

import android.content.Intent;
import android.util.Log;
import android.view.View;

final class MultiplayerNewGameClickListener implements View.OnClickListener {

    final ActMultiplayer multiplayer;

    MultiplayerNewGameClickListener(ActMultiplayer outer) {
        multiplayer = outer;
    }

    
    @Override
    public void onClick(View view) {
        Log.v(ActMultiplayer.logTag, "nsc:"       + multiplayer.bridgeHandle 
                              + ", rnsc id:"      + multiplayer.opponentId 
                              + ", play:"         + multiplayer.battleRunning);
        
        // Either id being 0 means there is no connection, so the click is ignored and the button
        // stays enabled.
        if (   (multiplayer.bridgeHandle == 0)
            || (multiplayer.opponentId == 0)) {
            
            return;
        }
        
        // Disabled before sending so repeated clicks cannot send "net new" twice.
        view.setEnabled(false);
        
        multiplayer.netBridge.sendMessage(multiplayer.netListener, multiplayer.opponentId,
                "net new", "");
                
        if (Config.logDebug) {
            Log.d(ActMultiplayer.logTag, "User: new game");
        }

        multiplayer.refreshOpponentUi();
        
        Intent intent = new Intent(multiplayer, ActSetupBoard.class);
        // hideAds is passed under the key "na", the same way the continue path does for the battle
        // board.
        intent.putExtra("na", multiplayer.hideAds);
        multiplayer.startActivityForResult(intent, 41);
    }
}
