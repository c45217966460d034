package com.dalleno.CosmicPatrol;

final class NetworkSetupTimeoutTask implements Runnable {

    final ActNetworkSetup setup;
    
    NetworkSetupTimeoutTask(ActNetworkSetup outer) {
        setup = outer;
    }

    @Override
    public void run() {
        // Runs checkConnectTimeout on the handler thread when posted.
        setup.checkConnectTimeout();
    }
}
