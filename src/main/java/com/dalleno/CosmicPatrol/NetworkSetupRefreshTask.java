package com.dalleno.CosmicPatrol;

final class NetworkSetupRefreshTask implements Runnable {

    final ActNetworkSetup setup;

    NetworkSetupRefreshTask(ActNetworkSetup outer) {
        setup = outer;
    }
    
    
    @Override
    public void run() {
        // The network is reset before the view is refreshed.
        setup.resetNetwork();
        setup.updateView();
    }
}
