/*
 * Body of the listener thread: it reads lines until shutdown, end of stream or an error. Lines
 * starting with > are data and go to handleMessage, but only after a handshake. Lines starting
 * with PB_CP go to handleHandshake, and a shutdown line ends the loop. However the loop exits, the
 * bridge is then shut down.
 */
package com.dalleno.bridge;

import android.util.Log;

import com.dalleno.CosmicPatrol.Config;

import java.io.IOException;
import java.net.SocketTimeoutException;

final class ListenerTask implements Runnable {

    final NetBridge bridge;
    ListenerTask(NetBridge nb) {
        bridge = nb;
    }

    @Override public final void run()
    {
        if (Config.debug) Log.d("NetBridge", "net-bridge listener starting");

        String line;
        // Sums read timeouts in ms: with the default 1000 ms socket timeout, three silent timeouts
        // before any handshake reach 3000 and close the connection.
        int timeOutWait = 0; // time waited for a handshake

        while (!bridge.shutdown && bridge.reader != null)
        {
            try {
                line = bridge.reader.readLine();
                if (Config.debug) Log.d("NetBridge", "net-bridge received: "+line);
            } catch (SocketTimeoutException tex) {
                if (!bridge.shutdown) {
                    if (bridge.handshakeId == 0) { // only wait for data when no handshake was already done
                        timeOutWait += bridge.timeout;

                        if (timeOutWait >= 3000) {
                            bridge.onFatalError("No handshake in time, close connection!");
                            break;
                        }
                    }
                }
                // A timeout is not an error; reading simply resumes.
                continue;
            } catch (IOException e) {
                if (!bridge.shutdown) bridge.onFatalError("netIn error: " + e.toString());
                break;
            }

            // readLine gives null at end of stream, once the peer has closed.
            if (line == null) {
                Log.i("NetBridge", "socket was closed!");
                break;
            }

            if (bridge.shutdown) {
                Log.i("NetBridge", "Close listenerThread on shutdown!");
                break;
            }

            // process
            if (line.startsWith(">")) {
                if (bridge.handshakeId == 0) {
                    Log.e("NetBridge", "receive data before handshake. Abort!!!");
                    break;
                }

                bridge.handleMessage(line);
            } else if (line.equals("shutdown")) {
                Log.i("NetBridge", "opponent send shutdown");
                break;
            }
            // handshake lines
            if (!line.startsWith("PB_CP")) {
                // Data and unknown lines continue here, so only a handled handshake line reaches
                // the counter reset below.
                continue;
            } else {
                if (!bridge.handleHandshake(line)) {
                    bridge.bridge.sendMessage(bridge.localEndpoint, 0, "net-bridge:falal", "handshake failed with " + bridge.remoteAddress);
                    bridge.onFatalError("net-bridge listener: handshake failed!");
                    break;
                }
            }

            timeOutWait = 0;
        }

        Log.i("NetBridge", "finish net-bridge listener!");
        bridge.shutdown("listener exits");
    }
}
