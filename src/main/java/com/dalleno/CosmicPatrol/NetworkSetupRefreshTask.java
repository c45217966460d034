package com.dalleno.CosmicPatrol;

final class NetworkSetupRefreshTask implements Runnable {

    final ActNetworkSetup setup;

    NetworkSetupRefreshTask(ActNetworkSetup outer) {
        setup = outer;
    }
    
    
    @Override
    public void run() {
        // The play button is updated before the rest of the view.
        setup.updatePlayButton();
        setup.updateView();
    }
}
