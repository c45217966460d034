package com.dalleno.CosmicPatrol;

/**
 * Posted when Bluetooth is on again: the screen checks that its connection and opponent still
 * stand.
 */
final class MultiplayerBluetoothReadyTask implements Runnable {
    final ActMultiplayer multiplayer;

    MultiplayerBluetoothReadyTask(ActMultiplayer outer) {
        multiplayer = outer;
    }

    @Override
    public void run() {
        multiplayer.checkConnection();
    }
}
