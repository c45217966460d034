/*
 * Forwards Wi-Fi state and supplicant connection broadcasts to the multiplayer activity by posting
 * a task to its handler, without reading the intent. Registration must be enabled before it is
 * disabled, since Android throws when unregistering a receiver that is not registered.
 */
package com.dalleno.CosmicPatrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

final class WifiStateReceiver extends BroadcastReceiver {
    
    final ActMultiplayer multiplayer;
    
    WifiStateReceiver(ActMultiplayer outer) {
        multiplayer = outer;
    }

    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast posts a task, even one that repeats the previous state.
        multiplayer.handler.post(new WifiStateChangedTask(this));
    }
    
    
    public void setRegistered(boolean enabled) {
        if (enabled) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            multiplayer.registerReceiver(this, filter);
            
        } else {
            multiplayer.unregisterReceiver(this);
        }
    }
};
