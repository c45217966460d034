/*
 * Bridge callback for the network setup activity. Router failures reset the setup, and a bind
 * failure first advances the TCP port. Fatal bridge messages are shown as a toast. The first
 * remote net-bridge is stored in savedIndex and switches the setup to the play state, and its
 * removal resets the setup.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;

import com.dalleno.bridge.BridgeCallback;

final class NetworkSetupBridgeListener implements BridgeCallback {

    final ActNetworkSetup setup;

    NetworkSetupBridgeListener(ActNetworkSetup outer) {
        setup = outer;
    }

    
    @Override
    public String getName() { 
        return "EvC_networkSetup"; 
    }

    
    @Override
    public void onMessage(int source, String target, String data) {
        if (target.equals("_rNet")) {
            // Only the start of data is matched, so any text may follow the failure tag.
            if (data.startsWith("FailOnServing")) {           
                setup.requestImmediateReset("Server failure");
                
            } else if (   (data.startsWith("FailOnBind"))
                       && (setup.router != null          ) 
                       && (! setup.router.isBound())) {

                // The port is advanced only when the router exists and is unbound, and before the
                // reset, so the log line shows the updated tcpPort.
                setup.nextTcpPort();
                
                Log.i(ActNetworkSetup.TAG, "Update listen port: " + setup.tcpPort);

                setup.requestImmediateReset("Server bind failure");
            }
        
        } else if (target.equals("net-bridge:falal")) {
            // Kept in fatalMessage for NetworkSetupToastTask, which shows the value and then clears
            // it.
            setup.fatalMessage = data;
            setup.handler.post(new NetworkSetupToastTask(this));
        }
    }

    
    @Override
    public void onComponentAdded(String plugName, String kind, int source) {
        // ignore ids that fit in the low 16 bits
        if ((source & ~0xffff) != 0) {
            if (kind.equals("net-bridge")) {
                // Unlike the multiplayer listener, a second remote here is only logged, and the
                // first one stays in savedIndex.
                if (setup.savedIndex != setup.invalidIndex) {
                    Log.e(ActNetworkSetup.TAG, "A remote net-component is already connected! "
                                        + "new: "   + Integer.toHexString(source) 
                                        + ", old: " + Integer.toHexString(setup.savedIndex)
                                        + ", Ignore!");
                    
                } else {
                    setup.savedIndex = source;
    
                    // savedIndex is set before the play task is posted.
                    setup.handler.post(new NetworkSetupPlayTask(this));
                }
            }
        }
    }
    
    
    @Override
    public void onComponentRemoved(int source) {
        // Resets when the stored remote is removed, or when the router has no bridges left while
        // an index is still stored, whatever id was removed.
        if (   ((source != 0) && (source == setup.savedIndex))
            || ((setup.router.getBridgeCount() == 0) && (setup.savedIndex != setup.invalidIndex))
            ) {
            
            // Cleared before the reset is requested, so the setup no longer holds a remote when it
            // resets.
            setup.savedIndex = setup.invalidIndex;

            setup.requestImmediateReset("Remote net-bridge disconnected");
        }
    }
}
