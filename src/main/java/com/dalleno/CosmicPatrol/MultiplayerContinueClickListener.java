/*
 * Handles the continue button. Once a pending game, a bridge handle and an opponent all exist, it
 * tells the opponent to continue, refreshes the opponent UI and starts ActBattleBoard for a
 * result.
 */
package com.dalleno.CosmicPatrol;

import android.content.Intent;
import android.util.Log;
import android.view.View;

final class MultiplayerContinueClickListener implements View.OnClickListener {

    final ActMultiplayer multiplayer;

    MultiplayerContinueClickListener(ActMultiplayer outer) {
        multiplayer = outer;
    }

    
    @Override
    public void onClick(View v) {
        // If any of these three is unset, the click does nothing and the button stays enabled.
        if (   (! multiplayer.hasPendingGame)
            || (multiplayer.bridgeHandle == 0)
            || (multiplayer.opponentId == 0)) {
            
            return;
        }
        
        // Unlike the checks above, a missing bridge or opponent profile ends the activity through
        // askForFinish.
        if (   (multiplayer.netBridge == null)
            || (multiplayer.app.getOpProfile() == null)) {
            
            multiplayer.askForFinish("Try continue game with invalid opponent!");
            return;
        }
        
        // Disabling the button before sending keeps a second click from sending another continue
        // message.
        v.setEnabled(false);
        
        multiplayer.netBridge.sendMessage(multiplayer.netListener, multiplayer.opponentId,
                "net continue", "");

        if (Config.logDebug) {
            Log.d(ActMultiplayer.logTag, "User: continue game");
        }
        
        multiplayer.refreshOpponentUi();
        
        // The battle is marked running before ActBattleBoard starts, so onPause keeps the sound and
        // remote requests wait; its result comes back with request code 43.
        multiplayer.leavingActivity = true;
        multiplayer.battleRunning = true;
        
        Intent intent = new Intent(multiplayer, ActBattleBoard.class);
        // hideAds is handed to the battle activity under the key "na".
        intent.putExtra("na", multiplayer.hideAds);
        multiplayer.startActivityForResult(intent, 43);
    }
}
