/*
 * Listens for Bluetooth adapter state broadcasts for the multiplayer activity and forwards each
 * real state change to it through the activity's handler. setRegistered(true) must come before
 * setRegistered(false), since Android throws when unregistering a receiver that is not registered.
 */
package com.dalleno.CosmicPatrol;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class BluetoothStateReceiver extends BroadcastReceiver {

    final ActMultiplayer multiplayer;
    
    BluetoothStateReceiver(ActMultiplayer outer) {
        multiplayer = outer;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to STATE_OFF for both values, so an intent lacking both is
        // treated as no change and dropped.
        int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 
                BluetoothAdapter.STATE_OFF);

        int oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 
                BluetoothAdapter.STATE_OFF);

        if (newState != oldState) {
            // Posting moves the work out of onReceive onto the handler's thread, and the task
            // carries only the new state.
            multiplayer.handler.post(new BluetoothStateChangedTask(this, newState));
        }
    }
    
    
    public void setRegistered(boolean enabled){
        if (enabled){
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            multiplayer.registerReceiver(this, filter);

        } else {
            multiplayer.unregisterReceiver(this);
        }
    }
};
