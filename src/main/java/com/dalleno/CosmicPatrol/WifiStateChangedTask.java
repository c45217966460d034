package com.dalleno.CosmicPatrol;

final class WifiStateChangedTask implements Runnable {

    final WifiStateReceiver receiver;
    
    WifiStateChangedTask(WifiStateReceiver outer) {
        receiver = outer;
    }
    
    @Override
    public void run() {
        // Any Wi-Fi change reruns updateWifiState on the handler thread.
        receiver.multiplayer.updateWifiState();
    }
}
