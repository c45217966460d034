/*
 * Carries one new Bluetooth adapter state to the multiplayer activity, whose
 * onBluetoothStateChanged runs when the handler executes this task.
 */
package com.dalleno.CosmicPatrol;

final class BluetoothStateChangedTask implements Runnable {

    final BluetoothStateReceiver receiver;
    final int state;
    
    BluetoothStateChangedTask(BluetoothStateReceiver outer, int newState) {
        receiver = outer;
        state = newState;
    }

    
    @Override
    public void run() {
        receiver.multiplayer.onBluetoothStateChanged(state);
    }
}
