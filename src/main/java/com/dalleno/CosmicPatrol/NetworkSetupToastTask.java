/*
 * Shows the stored fatal bridge message as a long toast, then clears fatalMessage so that field no
 * longer holds the shown text.
 */
package com.dalleno.CosmicPatrol;

import android.widget.Toast;

final class NetworkSetupToastTask implements Runnable {

    final NetworkSetupBridgeListener listener;

    NetworkSetupToastTask(NetworkSetupBridgeListener outer) {
        listener = outer;
    }

    
    @Override
    public void run() {
        Toast.makeText(listener.setup.context, 
                listener.setup.fatalMessage, 
                Toast.LENGTH_LONG).show();
        listener.setup.fatalMessage = null;
    }
}
