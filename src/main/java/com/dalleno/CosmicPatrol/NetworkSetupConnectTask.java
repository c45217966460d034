package com.dalleno.CosmicPatrol;

final class NetworkSetupConnectTask implements Runnable {
        
    final ActNetworkSetup setup;

    NetworkSetupConnectTask(ActNetworkSetup outer) {
        setup = outer;
    }

    
    @Override
    public void run() {
        // Runs connectToRemote on the handler thread when posted.
        setup.connectToRemote();
    }
}
