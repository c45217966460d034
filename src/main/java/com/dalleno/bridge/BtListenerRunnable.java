/*
 * Reads lines from the bridge's reader until shutdown, end of stream or an error. It passes '>'
 * lines to handleMessage and PB_CP lines to handleHandshake, and shuts the bridge down on exit. A
 * read timeout only counts toward the handshake limit.
 */
package com.dalleno.bridge;

import android.util.Log;

import com.dalleno.CosmicPatrol.DebugFlags;

import java.io.IOException;
import java.net.SocketTimeoutException;

final class BtListenerRunnable implements Runnable {
	final BtBridge bridge;
	
	BtListenerRunnable(BtBridge bridge) {
		this.bridge = bridge;
	}
	
	public final void run() {
		if (DebugFlags.debug) {
			Log.d("BtBridge", "bt-bridge listener starting");
		}
		
		int totalTimeout = 0;
		
		while(!bridge.shutdown && bridge.reader != null) {
			String msg;
			try {
				msg = bridge.reader.readLine();
				if (DebugFlags.debug) {
					Log.d("BtBridge", "bt-bridge received: " + msg);
				}
			} catch (SocketTimeoutException e) {
				// just tick
				if(!bridge.shutdown) {
					// waiting for handhsake? Abort it
					if(bridge.handshakeId == 0) {
						// Each timeout adds timeoutMs, so with 1000 ms the third timeout without a
						// handshake reaches 3000 and fails the link.
						totalTimeout += bridge.timeoutMs;
						if(totalTimeout >= 3000) {
							bridge.fail("No handshake in time, close connection!");
							break;
						}	
					}
					continue;
				}
				break;
			} catch (IOException e) {
				if (!bridge.shutdown) {
					bridge.fail("netIn error: " + e.toString());
				}
				break;
			}

			if (msg == null) {
				// end of stream, the socket was closed
				Log.i("BtBridge", "socket was closed!");
				break;
			}
			// reader broke on socket.close:
			if (bridge.shutdown) {
				Log.i("BtBridge", "Close listenerThread on shutdown!");
				break;
			}
			// internal messages start with '>', the handshake with "PB_CP"
			if(msg.startsWith(">")) {
				// Protocol lines that arrive before the handshake end the listener, and the
				// shutdown after the loop closes the link.
				if(bridge.handshakeId == 0) {
					Log.e("BtBridge", "receive data before handshake. Abort!!!");
					break;
				}
				bridge.handleMessage(msg);
			} else {
				// A bare "shutdown" line from the peer also ends the listener.
				if(msg.equals("shutdown")) {
					Log.i("BtBridge", "opponent send shutdown");
					break;
				}				
			}
			// Checked after the branch above, which every line passes through. A PB_CP line has no
			// '>' and is not "shutdown", so only this part acts on it.
			if(msg.startsWith("PB_CP")) {
					if(!bridge.handleHandshake(msg)) {
						bridge.bridge.sendMessage(bridge.localEndpoint, 
								0, 
								"net-bridge:falal",
								"handshake failed with " + bridge.remoteAddress);
						bridge.fail("bt-bridge listener: handshake failed!");
						break;
					}
					// A successful handshake resets the timeout count.
					totalTimeout = 0;
					// continue loop, care for bt-shutdown
			}
		}

		Log.i("BtBridge", "finish bt-bridge listener!");
		bridge.shutdown("listener exits");
	}
}
