package com.dalleno.CosmicPatrol;

final class BluetoothStateTask implements Runnable {
    final NetworkSetupBluetoothReceiver receiver;

    BluetoothStateTask(final NetworkSetupBluetoothReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        // The setup moves only when updateBtState reports a change: to STATE_LISTEN or
        // STATE_NET_OFF.
        if (this.receiver.setup.updateBtState()) {
            this.receiver.setup.setNextState(this.receiver.setup.networkAvailable ? NetState.STATE_LISTEN : NetState.STATE_NET_OFF);
        }
    }
}
