/*
 * Runs one Bluetooth link for the abstract bridge. A device connect goes through a
 * BtConnectRunnable thread, while an open socket is handed to connectSocket. connectSocket derives
 * localMask, opens buffered streams, starts a listener and a sender thread and queues the
 * handshake. Any thread that hits an error calls fail or shutdown. shutdown only sets the flag and
 * starts performShutdown on a new thread, which closes the socket, joins the three threads with
 * time limits and unregisters the bridge at the event source.
 */
package com.dalleno.bridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.dalleno.CosmicPatrol.DebugFlags;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public final class BtBridge extends AbstractBridge {
	BluetoothSocket socket = null;
	BluetoothDevice device = null;

	Thread listenerThread = null;
	Thread senderThread = null;
	Thread connectThread = null;

	/**
	 * Reference to this bridge, handed to unregisterBridge at the end of performShutdown and then
	 * cleared.
	 */
	BtBridge self = null;
	// base timeout in ms, used for thread joins and handshake timeout
	int timeoutMs = 1000;
	/**
	 * Peer address, set by connectDevice or connectSocket and used for logging.
	 */
	String remoteAddress = null;	

	
	public BtBridge(EventSource bridge) {
		if(DebugFlags.verbose) {
			Log.v("BtBridge", "Create bt-bridge: " + this);
		}
		this.bridge = bridge;
		self = this;
	}

	/**
	 * Runs performShutdown if no shutdown was started, so an unreferenced bridge still closes its
	 * socket and joins its threads.
	 */
	@Override
	protected final void finalize() throws Throwable {
		if(DebugFlags.verbose) {
			Log.v("BtBridge", "finalize bt-bridge: " + this);
		}
		if(DebugFlags.verbose) {
			Log.v("BtBridge", " shutdown: " + shutdown + ", con-th: " + connectThread
					+ ", out-th: " + senderThread + ", in-th: " + listenerThread);
		}
		
		if(!shutdown) {
			performShutdown();
		}
		super.finalize();
	}

	/**
	 * Returns true as soon as the connect thread starts; the connect itself finishes later on that
	 * thread. It refuses during shutdown, when a socket or connect thread already exists, or when
	 * the device is null.
	 */
	public final boolean connectDevice(BluetoothDevice device) {
		if(shutdown) {
			Log.e("BtBridge", "Deny connect(bt-dev), shutdown in progress");
			return false;
		}
		if(socket != null) {
			Log.e("BtBridge", "Cannot connect, socket exists already!");
			return false;
		}
		if(connectThread != null) {
			Log.e("BtBridge", "Connecting thread already exists");
			return false;
		}
		if(device == null) {
			Log.e("BtBridge", "Cannot connect using null device");
			return false;
		}
		
		this.device = device;
		remoteAddress = device.getAddress();
	
		connectThread = new Thread(new BtConnectRunnable(this), "BT_connecting");
		if(connectThread != null) {
			// this call imediately returns!
			connectThread.start();
			return true;
		}
		Log.e("BtBridge", "failed to create bt-bridge connectingThread!");
		return false;
	}

	// connect with client-socket, return false on failure
	public final boolean connectSocket(BluetoothSocket socket) {
		if (socket == null) {
			if(DebugFlags.debug) {
				Log.d("BtBridge", "connect() fails, client socket is null!");
			}
			return false;
		}
		if (shutdown) {
			Log.w("BtBridge", "connect(bt-socket), deny: shutdown in progress!");
			return false;
		}
		this.socket = socket;
		remoteAddress = socket.getRemoteDevice().getAddress();						

		// derive the id mask from the remote address
		int magic = remoteAddress.hashCode();
		localMask = (magic << 16) & ~0xffff;
		if(localMask == 0) { localMask = 65536; }
		
		Log.i("BtBridge", "connect to remote address: " + remoteAddress
				+ ", hash: " + Integer.toHexString(magic) 
				+ ", mask: " + Integer.toHexString(localMask));
		
		if(setupStreams()) {
			if(sendHandshake()) {
				return true;
			}
		}		
		
		shutdown("failed to connect");	
		return false;
	}

	/**
	 * The streams are opened before the threads start, because both runnables leave their loops at
	 * once while reader or writer is null. The listener starts before the sender, and an existing
	 * thread of either kind raises a RuntimeException instead of a second thread starting.
	 */
	private boolean setupStreams() {
		if (socket == null) {
			return false;
		}
		try {
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()),8192);
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()),4096);

		} catch (IOException e) {
			Log.e("BtBridge", "Error on socket IO setup: " + e.toString());
			return false;
		}		
		boolean result = false;

		if (listenerThread != null) {
			throw new RuntimeException("a listener exists already!");
		}
		
		listenerThread = new Thread(new BtListenerRunnable(this), "BT_listener");
		if(listenerThread != null) {
			listenerThread.start();
			result = true;
		}
		
		if(result) {
			if (senderThread != null) {
				throw new RuntimeException("there is already one BT sender thread");
			}
			senderThread = new Thread(new BtSenderRunnable(this), "BT_sender");
			if(senderThread != null) {
				senderThread.start();
				result = true;
			} else {
				result = false;
			}
		}
		
		return result;
	}

	
	// starts the shutdown in an own thread
	@Override
	public final void shutdown(String cause) {

		// The teardown runs on a new thread because this is often called from the listener or
		// sender thread, and performShutdown joins those threads; a thread joining itself would
		// only wait out the timeout. Only the first call starts it.
		Log.i("BtBridge", "Bt-bridge shutdown, cause: " + cause
				+ (shutdown ? " [redundant]" : ""));
		if (!shutdown) {
			shutdown = true;
			new Thread(new BtShutdownRunnable(this)).start();
		}
	}
	
	/**
	 * Synchronized, so a call from finalize and one from the shutdown thread run one after the
	 * other.
	 */
	public final synchronized void performShutdown() {
		shutdown = true;
		Log.i("BtBridge", "shutdown bt-bridge");

		if (handshakeId != 0) {
			bridge.unregisterComponent(localEndpoint);
			handshakeId = 0;
		}

		// close socket first
		if (socket != null) {
			try {
				if(DebugFlags.debug) {
					Log.d("BtBridge", "Close bt-socket");
				}
				// Closing the socket makes a blocked read or connect on it throw, so the joins
				// below need not wait their full time.
				socket.close();
				if(DebugFlags.debug) {
					Log.d("BtBridge", "Close bt-socket done");
				}
			} catch (IOException e) {
				Log.e("BtBridge", "Failure on closing bt-socket: " + e.toString());
			}
		}
		
		if (connectThread != null) {
			try {
				// Waits at most 2000 ms (2 × timeoutMs) here, 3000 ms for the listener and 2000 ms
				// for the sender.
				connectThread.join(timeoutMs*2);
			} catch (InterruptedException e) {
				Log.e("BtBridge", "Join connecting thread failure: "
						+ e.toString());
			}
			connectThread = null;
		}		
		
		if (listenerThread != null) {
			try {
				if(DebugFlags.debug) {
					Log.d("BtBridge", "Join listener-thread");
				}
				listenerThread.join(timeoutMs*3);
				if(DebugFlags.debug) {
					Log.d("BtBridge", "Join listener-thread done");
				}
			} catch (InterruptedException e) {
				Log.e("BtBridge", "Joining listener thread error: " + e.toString());
			}
			listenerThread = null;
		}

		if (senderThread != null) {
			try {
				// The sender blocks in take; this line wakes it, and because shutdown is already
				// true it leaves without writing the line.
				outputQueue.put("shutdown");
			} catch (InterruptedException e) {
			}
			Thread.yield();
			try {
				if(DebugFlags.debug) {
					Log.d("BtBridge", "Join sender-thread");
				}
				senderThread.join(timeoutMs*2);
				if(DebugFlags.debug) {
					Log.d("BtBridge", "Join sender-thread done");
				}
			} catch (InterruptedException e) {
				Log.e("BtBridge", "Joining sender thread error: " + e.toString());
			}
			senderThread = null;
		}

		// unregisterBridge needs the bridge itself, and self is cleared afterwards.
		bridge.unregisterBridge(self);
		bridge.dumpComponents();
		socket = null;
		self = null;
		if(DebugFlags.debug) {
			Log.d("BtBridge", "shutdown complete");
		}
	}

	/**
	 * Reports the cause to the router through the event source before shutting down, unless a
	 * shutdown is already running.
	 */
	protected final void fail(String cause) {
		Log.e("BtBridge", "Bt-bridge fatal: " + cause);
		if (!shutdown && bridge != null) {
			bridge.sendRouterMessage("net-bridge:falal", cause);
		}
		shutdown("fatal: " + cause);
	}
}
