/*
 * Receives bridge callbacks for the multiplayer activity: fatal messages on three targets, and the
 * arrival and removal of a remote component of kind net-bridge. Each error stores its text in
 * pendingMessage and passes it to askForFinish. savedId works as a single slot: unsetId means
 * empty. A second registration while the slot is filled ends the activity, and removal of the
 * stored id empties the slot and ends it too.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;

import com.dalleno.bridge.BridgeCallback;

final class MultiplayerBridgeListener implements BridgeCallback {

    final ActMultiplayer multiplayer;

    MultiplayerBridgeListener(ActMultiplayer outer) {
        multiplayer = outer;
    }

    
    @Override
    public String getName() { 
        // The bridge uses this fixed name to identify the callback.
        return "EvC_multiplayer"; 
    }

    
    @Override
    public void onMessage(int source, String target, String data) {
        // Targets are compared exactly, and a message to any other target is ignored.
        if (target.equals("_rNet")) {
            Log.e(ActMultiplayer.logTag, "" + target + " :" + data);
            multiplayer.pendingMessage = "Router error! " + data;
            multiplayer.askForFinish(multiplayer.pendingMessage);
        
        } else if (target.equals("net-bridge:falal")) {
            multiplayer.pendingMessage = data;
            multiplayer.askForFinish(multiplayer.pendingMessage);
            
        } else if (target.equals("net fatal")) {
            multiplayer.pendingMessage = "Remote fatal:\n" + data;
            multiplayer.askForFinish(multiplayer.pendingMessage);
        }
    }


    @Override
    public void onComponentAdded(String plugName, String kind, int source) {
        // ignore ids that fit in the low 16 bits
        if ((source & ~0xffff) != 0) {
            // Only ids with a bit set above bit 15 get here: 0x10002 passes the check above, while
            // 0x0002 is dropped.
            if (kind.equals("net-bridge")) {
                if (multiplayer.savedId != multiplayer.unsetId) {
                    Log.e(ActMultiplayer.logTag, "A remote net-component is already connected! " 
                            + "new: " + Integer.toHexString(source) 
                            + ", old: " + Integer.toHexString(multiplayer.savedId)
                            + ", Reset!");
                    multiplayer.pendingMessage = "Error: redundant remote registration! Reset.";
                    multiplayer.askForFinish(multiplayer.pendingMessage);
                    
                } else {
                    multiplayer.savedId = source;
                    // savedId is set before posting, so the connected task runs with the new
                    // remote already stored.
                    multiplayer.handler.post(new MultiplayerConnectedTask(this));
                }
            }
        }
    }
    
    
    @Override
    public void onComponentRemoved(int source) {
        // The zero test keeps a removal with id 0 from matching, so only the stored remote's
        // removal clears the slot and finishes.
        if (   (source != 0) 
            && (source == multiplayer.savedId)) {
            
            multiplayer.savedId = multiplayer.unsetId;
            multiplayer.pendingMessage = "Remote has disconnected";
            multiplayer.askForFinish(multiplayer.pendingMessage);
        }
    }
}
