/*
 * Accept loop for the TCP server thread started by startTcpServer. It listens until stopping is
 * set, the port is cleared or the socket closes; it rejects clients while connections are not
 * accepted or a bridge exists, and attaches the first workable client to a new NetBridge, lists it
 * in bridges and exits. When it exits without stopping set, it asks the router to stop the server.
 */
package com.dalleno.bridge;

import android.util.Log;

import com.dalleno.CosmicPatrol.DebugFlags;

import java.io.IOException;
import java.net.Socket;

final class TcpServerRunnable implements Runnable {
    final EventSource bridge;

    //  constructor
    TcpServerRunnable(EventSource source) {
        bridge = source;
    }

    //  Client accepting runnable; it is expected to run one client
    //  at a time, so it closes server connection after successful
    //  accepting of client, and must be restarted to Listen for
    //  any client after some disconnect

    @Override
    public void run() {
        while (!bridge.stopping && bridge.serverPort > 1024
                && bridge.tcpServerSocket != null && !bridge.tcpServerSocket.isClosed()) {
            Socket clientSocket;
            try {
                Log.i(EventSource.TAG, "listen on port: " + bridge.serverPort);
                clientSocket = bridge.tcpServerSocket.accept();
                if (DebugFlags.routerLog)
                    Log.d(EventSource.TAG, "...on new connection");
                bridge.dumpComponents();
            } catch (IOException e) {
                // A close from stopServer shows up here as an exception while stopping is set,
                // which ends the loop; other accept errors retry, and the loop condition ends it
                // once the socket is closed.
                if (!bridge.stopping) {
                    Log.e(EventSource.TAG, "Server error on accept: " + e.toString());
                    continue;
                }
                break;
            }
            if (!bridge.running || bridge.stopping || clientSocket == null)
                break;
            // Only one bridge at a time: extra clients are closed and listening goes on.
            if (!bridge.acceptingConnections || bridge.getBridgeCount() > 0) {
                try {
                    clientSocket.close();
                } catch (IOException e) {
                    //  ignore close failure of a rejected client
                }
                continue;
            }
            if (DebugFlags.routerLog)
                Log.d(EventSource.TAG, "Try to accept incoming connection");
            NetBridge newBridge = new NetBridge(bridge);
            // A failed attach keeps listening for the next client.
            if (!newBridge.attach(clientSocket)) {
                Log.e(EventSource.TAG, "Server: failed to establsh a new tcp-bridge");
                continue;
            }
            // connected is set before the bridge is listed, marking this side as the one that
            // accepted.
            bridge.connected = true;
            synchronized (bridge.bridges) {
                bridge.bridges.add(newBridge);
            }
            break;
        }
        Log.i(EventSource.TAG, "exiting router tcp-server!");
        if (!bridge.stopping)
            bridge.postStopServer("exiting tcp-server");
    }
}
