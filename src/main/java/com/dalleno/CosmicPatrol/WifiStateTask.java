package com.dalleno.CosmicPatrol;

final class WifiStateTask implements Runnable {
    final NetworkSetupWifiReceiver receiver;

    WifiStateTask(final NetworkSetupWifiReceiver wifiReceiver) {
        this.receiver = wifiReceiver;
    }

    @Override
    public final void run() {
        // The setup moves only when updateWifiState reports a change: to STATE_LISTEN or
        // STATE_NET_OFF.
        if (this.receiver.setup.updateWifiState()) {
            this.receiver.setup.setNextState(this.receiver.setup.networkAvailable ? NetState.STATE_LISTEN : NetState.STATE_NET_OFF);
        }
    }
}
