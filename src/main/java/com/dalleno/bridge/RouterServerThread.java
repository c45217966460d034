package com.dalleno.bridge;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.dalleno.CosmicPatrol.DebugFlags;

import java.io.IOException;

/**
 * Accept loop of the Bluetooth server socket. It ends after the first bridge is set up, on a stop
 * request, or when the source is disabled.
 */
final class RouterServerThread implements Runnable {
	final EventSource bridge;
	
	RouterServerThread(EventSource source) { 
		bridge = source;
	}

	public final void run() {
		BluetoothSocket newConnection = null;
		while (!bridge.stopping && bridge.btServerSocket != null) {
			// This is a blocking call and will only return on
			// a successful connection or an exception
			try {
				Log.d(EventSource.TAG, "server: wait for bt-request...");
				newConnection = bridge.btServerSocket.accept();
				
				if(DebugFlags.debug) {
					Log.d(EventSource.TAG, "...on new connection");
				}
				
				bridge.dumpComponents();
			} catch (IOException e) {
				if (!bridge.stopping) {
					Log.e(EventSource.TAG, "Server error on accept: "
							+ e.toString());
					continue;
				} else {
					// we are stopping
					break;
				}
			}

			if (!bridge.running || bridge.stopping || newConnection == null) {
				break;
			}
			// A socket is taken only with acceptingConnections set and no connection yet. Any other is
			// closed, and accept waits again.
			if (!bridge.acceptingConnections || bridge.getBridgeCount() > 0) {
				// incoming connection is not accepted
				try {
					newConnection.close();
					continue;
				} catch (IOException e) {
					continue;
				}
			}

			if(DebugFlags.debug) {
				Log.d(EventSource.TAG, "Try to accept incoming connection");
			}

			BtBridge newBridge = new BtBridge(bridge);
			if (!newBridge.connectSocket(newConnection)) {
				Log.e(EventSource.TAG, "Server: failed to establsh a new bt-bridge");
			} else {
				bridge.connected = true;
				synchronized (bridge.bridges) {
					bridge.bridges.add(newBridge);
				}
				break;
			}
		}
		if(DebugFlags.debug) {
			Log.d(EventSource.TAG, "Finish server with, stopping server: "
					+ bridge.stopping + ", newConnection: " + newConnection + ", btServerSocket: "
					+ bridge.btServerSocket);
		}
		
		Log.i(EventSource.TAG, "exiting router bt-server!");		
		// Leaving the loop without a stop request stops the server.
		if (!bridge.stopping) {
			bridge.postStopServer("exiting bt-server");
		}

	}
}
