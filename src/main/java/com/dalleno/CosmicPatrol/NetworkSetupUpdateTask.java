package com.dalleno.CosmicPatrol;

final class NetworkSetupUpdateTask implements Runnable {

    final ActNetworkSetup setup;
    
    NetworkSetupUpdateTask(ActNetworkSetup outer) {
        setup = outer;
    }

    @Override
    public void run() {
        // Runs checkConnectTimeout on the handler thread when posted.
        setup.checkConnectTimeout();
    }
}
