/*
 * Body of the connecting thread: it connects the bridge's socket with a 3 second timeout, then
 * hands it to attach, which starts the streams and the handshake. Any failure, including a failed
 * attach, shuts the bridge down.
 */
package com.dalleno.bridge;

import android.util.Log;

import java.net.InetSocketAddress;

final class ConnectTask implements Runnable {

    final NetBridge bridge;
    ConnectTask(NetBridge nb) {
        bridge = nb;
    }

    @Override public final void run() {
        Log.i("NetBridge", "start net-bridge connectingThread! connect to "+bridge.remoteAddress+":"+bridge.remotePort);
        try {
            bridge.socket.connect(new InetSocketAddress(bridge.remoteAddress, bridge.remotePort), 3000);
        } catch (Exception e) {
            Log.e("NetBridge", "Error on socket.connect for "+bridge.remoteAddress+":"+bridge.remotePort+", error: "+e.toString());
            // Clearing the socket makes the ok check below fail.
            bridge.socket = null;
        }

        boolean ok = (bridge.socket != null && bridge.socket.isConnected());
        if (ok) ok = bridge.attach(bridge.socket);
        if (ok) Log.i("NetBridge", "Connected! Finish net-bridge connectingThread.");
        else
        bridge.shutdown("failed in connection thread");
    }
}
