/*
 * Turns Bluetooth adapter state broadcasts into BluetoothStateTask runs posted to the setup
 * activity's handler, so the state update happens on that handler's thread. setRegistered(true)
 * must come before setRegistered(false), because Android's unregisterReceiver throws for a
 * receiver that is not registered.
 */
package com.dalleno.CosmicPatrol;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * broadcast receiver for Bluetooth adapter state changes.
 */
final class NetworkSetupBluetoothReceiver extends BroadcastReceiver {
    final ActNetworkSetup setup;

    NetworkSetupBluetoothReceiver(final ActNetworkSetup setup) {
        this.setup = setup;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Missing extras default to STATE_OFF, so an intent that carries neither extra counts as
        // no change and posts nothing.
        final int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        final int oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
        if (newState != oldState) {
            this.setup.handler.post(new BluetoothStateTask(this));
        }
    }

    /**
     * register or unregister for BT broadcasts
     * @param enable whether to register or unregister
     */
    public final void setRegistered(final boolean enable) {
        if (enable) {
            final IntentFilter btListenFilter = new IntentFilter();
            btListenFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            this.setup.registerReceiver(this, btListenFilter);
        } else {
            this.setup.unregisterReceiver(this);
        }
    }
}
