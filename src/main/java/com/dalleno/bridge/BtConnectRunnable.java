/*
 * Tries up to three ways, in order, to create an RFCOMM socket to the chosen device and attempts a
 * connect with each, until one connects or shutdown is set. A connected socket goes to
 * connectSocket, which takes over the link and ends this thread. Every other way out of the loop
 * shuts the bridge down.
 */
package com.dalleno.bridge;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

final class BtConnectRunnable implements Runnable {	
	final BtBridge bridge;
	
	BtConnectRunnable(BtBridge bridge) {
		this.bridge = bridge;
	}
	
	public final void run() {
		UUID sppUUID = UUID.fromString("ea60f6a1-97c4-34fc-95e8-0069c52a91db");

		// try the socket creation methods one after another
		for(int i = 0; i < 4 && !bridge.shutdown; ++i) {
			// Cleared so that a socket from the previous try is not reused when the next method
			// throws.
			bridge.socket = null;
			if(i == 0) {
				try {
					bridge.socket = bridge.device.createRfcommSocketToServiceRecord(sppUUID);
				} catch (IOException e) {
					Log.e("BtBridge", "Failure on create socket for " + bridge.remoteAddress
								+ ", error: " + e.toString());
					continue;
				}
			} else if(i == 1) {
				// hidden-API workaround via reflection
				try {
					Method insecureRfcommSocketMethod = bridge.device.getClass()
						.getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
			
					bridge.socket = (BluetoothSocket) insecureRfcommSocketMethod
							.invoke(bridge.device, sppUUID);
				} catch (Exception e) {
					Log.e("BtBridge", "Failed to use insecureRfCommSocket! "
							+ e.toString());
				   continue;
				}
			} else if(i == 2) {
				try {
					Method rfcommSocketMethod = bridge.device.getClass().getMethod("createRfcommSocket",	new Class[] {int.class });
					// This way asks for RFCOMM channel 1 directly instead of looking up the
					// service.
					bridge.socket= (BluetoothSocket)rfcommSocketMethod.invoke(bridge.device,1);
				} catch (Exception e) {
					Log.w("BtBridge", "Failed to use RfCommSocket workaround!" + e.toString());
				  continue;
				}				
			} else {
				// Step 3 is not a socket method but the give-up step: it reports to the router and
				// leaves the loop.
				Log.e("BtBridge", "No workaround method worked!");
				Log.w("BtBridge", "Blame Google for BT support: http://code.google.com/p/android/issues/detail?id=5427");
				bridge.bridge.sendRouterMessage("net-bridge:falal", "Cannot connect, see system log!");
				// escape loop
				break;
			}
			if(bridge.socket == null) {
				Log.e("BtBridge", "Socket==null, method:" + i);
				continue;
			}
			
			Log.i("BtBridge", "start bt-bridge connectingThread! connect to " + bridge.remoteAddress);				
			boolean connected = true;
			// Kept here, since a shutdown meanwhile clears bridge.socket.
			BluetoothSocket tried = bridge.socket;
			try {
				bridge.socket.connect();
			} catch (IOException e) {
				Log.e("BtBridge", "Failure on socket.connect for " + bridge.remoteAddress
					+ ", method:" + i +  ", error: " + e.toString());
				connected = false;
				try {
					// A socket that failed to connect is closed before the next method is tried,
					// so at most one socket stays open.
					tried.close();
				} catch (IOException e2) {
				}
			}				
		
			if(!bridge.shutdown && connected) {
				if(bridge.connectSocket(bridge.socket)) {
					Log.i("BtBridge", "bt-connected! Finish bt-bridge connectingThread.");
					return;
				}				
				// on failure connectSocket has shut the bridge down, which ends the loop
			}
		}
		// Reached after every method fails, after the give-up step, or when shutdown is set; in
		// that last case this call only logs again.
		bridge.shutdown("failed in connection thread");
	}
}
