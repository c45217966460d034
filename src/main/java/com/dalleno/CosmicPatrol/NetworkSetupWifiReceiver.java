package com.dalleno.CosmicPatrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

/**
 * broadcast receiver for wifi state changes.
 */
final class NetworkSetupWifiReceiver extends BroadcastReceiver {
    final ActNetworkSetup setup;
    /** The other version's lobby, watched the same way; null for ActNetworkSetup. */
    final ActivityNetworkSetup lobby;

    NetworkSetupWifiReceiver(final ActNetworkSetup setup) {
        this.setup = setup;
        this.lobby = null;
    }

    NetworkSetupWifiReceiver(final ActivityNetworkSetup lobby) {
        this.setup = null;
        this.lobby = lobby;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Every broadcast posts a task, with no filtering by old and new state; updateWifiState
        // decides whether anything changed.
        if (this.lobby != null) this.lobby.handler.post(new ActivityNetworkSetup.ResumeRunnable(this.lobby));
        else this.setup.handler.post(new WifiStateTask(this));
    }

    public final void setRegistered(final boolean enable) {
        if (enable) {
            // Both supplicant connection changes and Wi-Fi enable or disable changes lead to an
            // update.
            final IntentFilter wifiListenFilter = new IntentFilter();
            wifiListenFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            wifiListenFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            (this.lobby != null ? this.lobby : this.setup).registerReceiver(this, wifiListenFilter);
        } else {
            (this.lobby != null ? this.lobby : this.setup).unregisterReceiver(this);
        }
    }
}
