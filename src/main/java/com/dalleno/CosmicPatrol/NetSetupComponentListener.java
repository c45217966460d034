/*
 * Bridge endpoint through which the multiplayer activity talks to the remote net-setup component.
 * Its mask and kind come from the activity's bridgeHandle and netSetupKey. A matching remote is
 * recorded as opponentId, and incoming messages become tasks posted to the activity handler. While
 * finishRequested is set, new components and messages are dropped. Removal of the opponent resets
 * opponentId to 0 and asks the activity to finish.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;

import com.dalleno.bridge.BridgeEndpoint;

final class NetSetupComponentListener implements BridgeEndpoint {
    
    final ActMultiplayer multiplayer;

    
    NetSetupComponentListener(ActMultiplayer outer) {
        multiplayer = outer;
    }

    
    @Override
    public int getMask() { 
        // Read on every call, so the mask follows later changes to bridgeHandle.
        return multiplayer.bridgeHandle; 
    }
    
    @Override
    public String getName() { 
        return "multiplayerComponent"; 
    }
    
    @Override
    public String getKind() { 
        return multiplayer.netSetupKey;
    }

    
    @Override
    public void onComponentAdded(String plugName, String kind, int source) {
        // Checked first so that nothing is posted once finishing has begun.
        if (multiplayer.finishRequested) {
            Log.w(ActMultiplayer.logTag, "NetSetupComp: Ignore component connection! @shutdown.");
            return;
        }
        
        // ignore ids that fit in the low 16 bits
        if ((source & ~0xffff) == 0) {
            return;
        }
        
        // Only a remote whose kind equals netSetupKey becomes the opponent, and a later match
        // replaces the stored opponentId.
        if (kind.equals(multiplayer.netSetupKey)) {
            multiplayer.opponentId = source;
            // opponentId is set before posting, so the connect task runs with the new opponent in
            // place.
            multiplayer.handler.post(new NetSetupConnectTask(this));
        }
    }
    
    @Override
    public void onComponentRemoved(int source) {
        // Zero is excluded because opponentId 0 means there is no opponent.
        if (   (source != 0)
            && (source == multiplayer.opponentId)) {
            
            multiplayer.opponentId = 0;
            multiplayer.askForFinish("Remote net-setup disconnected");
        }
    }
    
    @Override
    public void onMessage(int source, String target, String data) {
        if (Config.logVerbose) Log.v(ActMultiplayer.logTag, "NetSetupComp got msg: " 
                + target + ", " + data + " from " + Integer.toHexString(source));
        
        if (multiplayer.finishRequested) {
            Log.w(ActMultiplayer.logTag, "NetSetupComp: Ignore router msg! @shutdown.");
            return;
        }
        
        if (Config.logVerbose) Log.v(ActMultiplayer.logTag, "nsc:" 
                    + multiplayer.bridgeHandle + ", rnsc id:" 
                    + multiplayer.opponentId + ", play:"
                    + multiplayer.battleRunning);

        // Continue and new game requests are dropped while a battle runs, and the posted tasks
        // test battleRunning again when they execute.
        if (   (target.equals("net continue")) && (! multiplayer.battleRunning)) {
            multiplayer.handler.post(new ContinueButtonTask(this));
        
        } else if (   (target.equals("net new")) && (! multiplayer.battleRunning)) {
            multiplayer.handler.post(new NewGameButtonTask(this));
            
        } else if (target.equals("op-profile updated")) {
            // Profile updates are passed on even while a battle is running.
            multiplayer.handler.post(new NetSetupProfileUpdateTask(this));
        }
    }
}
