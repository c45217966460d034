package com.dalleno.CosmicPatrol;

final class NetworkSetupResetTask implements Runnable {
        
    final ActNetworkSetup setup;

    NetworkSetupResetTask(ActNetworkSetup outer) {
        setup = outer;
    }

    
    @Override
    public void run() {
        // Runs connectToRemote on the handler thread when posted.
        setup.connectToRemote();
    }
}
