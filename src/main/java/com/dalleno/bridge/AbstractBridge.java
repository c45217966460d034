/*
 * Receives and dispatches the line protocol of one link to a remote peer. The subclass opens
 * reader and writer and passes each received line to handleHandshake or handleMessage, while
 * outgoing lines go through enqueue into outputQueue for a sender thread. The handshake exchanges
 * an "init" line with a version check, followed by a single ">accept". Lookups of remote
 * components only work after a nonzero localMask is set. Remote components are registered at the
 * event source under their remote id OR-ed with localMask and kept in components, so their ids
 * carry this link's mask in the high 16 bits.
 */
package com.dalleno.bridge;

import android.util.Log;

import com.dalleno.CosmicPatrol.DebugFlags;
import com.dalleno.CosmicPatrol.GameSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

public abstract class AbstractBridge {
	public static final String TAG = AbstractBridge.class.getSimpleName();
	/**
	 * Volatile so the listener, sender and connect threads see a shutdown set from another thread
	 * at their next loop check.
	 */
	protected volatile boolean shutdown = false;
	public final int getLocalMask() { return localMask; }
	
	BufferedReader reader = null;
	BufferedWriter writer = null;
	
	/**
	 * Event source that registers components, routes messages and is told when the handshake is
	 * accepted.
	 */
	EventSource bridge = null;
	protected String remoteName = null;	
	/**
	 * High 16 bits added to every remote id on this link; while it is 0, findComponent finds
	 * nothing.
	 */
	protected int localMask = 0;
	/**
	 * Id the event source gave localEndpoint at handshake; it stays 0 until then, and while it is
	 * 0 the listener treats any '>' line as an error.
	 */
	protected int handshakeId = 0;
	/**
	 * Set once the own init line is queued; together with a nonzero handshakeId it allows the
	 * single accept.
	 */
	protected boolean initSent = false;
	
	/**
	 * RemoteComponent objects announced by the peer through addComp, searched linearly by
	 * findComponent.
	 */
	protected Vector components = new Vector(8);		
	/**
	 * Holds at most 16 pending lines; enqueue blocks while it is full, and the sender thread
	 * drains it.
	 */
	protected ArrayBlockingQueue outputQueue = new ArrayBlockingQueue(16);
	/**
	 * Stands for this link at the event source; it only tells the peer about ids that have no mask
	 * bits set.
	 */
	protected BridgeEndpoint localEndpoint = new NetBridgeEndpoint(this);
	
	/**
	 * The header is ">kind:id" plus further fields for some kinds, and it is cut at the fourth
	 * colon so the body may contain colons. For ">msg:5:7:hit:a:b" the header ">msg:5:7:hit" gives
	 * four tokens and the body is "a:b".
	 */
	protected final void handleMessage(String msg) {
		if (msg.charAt(0) != '>') {
			// not an internal pb-cp message
			return;
		}
		
		int sepPos = msg.indexOf(':');		// separator after command
		int sepPos2 = -1;
		if (sepPos > 0) {
			sepPos2 = msg.indexOf(':', sepPos + 1);		// separator after sender id
		}
		int sepPos3 = -1;
		if (sepPos2 > 0) {
			sepPos3 = msg.indexOf(':', sepPos2 + 1);	// 2nd sep after sender id
		}
		// look for next separator after payload
		int sepPos4 = -1;
		if (sepPos3 > 0) {
			sepPos4 = msg.indexOf(':', sepPos3 + 1);
		}	
		
		// Without any colon there is no id field.
		if (sepPos == -1) {
			Log.e(TAG, "misformed msg: " + msg);
			return;
		}
		int sepPayload;  // end of the tokenized header
		if (sepPos4 > 0) {
			sepPayload = sepPos4;
		} else {
			sepPayload = msg.length();
		}
		
		String tokens[] = msg.substring(0, sepPayload).split(":");
		if (tokens.length < 2) {
			Log.e(TAG, "misformed msg: " + msg);
			return;
		}
		int realId = parseId(tokens[1]);
		
		// The sender's id must lie in 0..0xffff, because the upper 16 bits are reserved for
		// localMask; the -1 that parseId returns for text is rejected here too.
		if (realId == -1 
				|| (realId & ~0xffff) != 0) {
			Log.e(TAG, "invalid local id in msg: " + msg);
			return;
		}

		// The peer accepted our init, so we answer with our own components for the peer to
		// register, then finish the handshake at the event source.
		if (msg.startsWith(">accept:")) {
			bridge.sendComponentList(this, bridge.components);
			if (DebugFlags.logComponents) {
				Log.d(TAG, "send own component list on handshake-accept");
				bridge.dumpComponents();
			}			

			// finish handshake by notification at eventSource
			bridge.notifyAccepted(localEndpoint);
			return;
		}

		if (msg.startsWith(">addComp:")) {
			if (tokens.length != 4) {
				Log.e(TAG, "invalid token count in msg: " + msg);
				return;
			}
			// skip if this remote component is already known
			if(findComponent(realId) != null) {
				Log.e(TAG, "Remtoe component with same id is already known, skip!");
				return;
			}
			
			// Example: remote id 5 with mask 0x23450000 is registered and later looked up as
			// 0x23450005.
			int combinedId = realId | getLocalMask();
			RemoteComponent newComponent = new RemoteComponent(combinedId, 
					tokens[2], tokens[3], this);
			bridge.registerComponent(newComponent, newComponent.mask);
			components.add(newComponent);			
			return;
		}

		if (msg.startsWith(">delComp:")) {
			// The peer announces removal of its own component, so it leaves both the event source
			// and this link's list.
			RemoteComponent senderEndpoint = findComponent(realId);
			if (senderEndpoint == null) {
				Log.e(TAG, "Remtoe sender component unknown, that should be deleted: " + msg);
				return;
			}
			bridge.unregisterComponent(senderEndpoint);
			components.remove(senderEndpoint);
			return;
		}

		if (msg.startsWith(">bct:")) {
			// The header tokens are ">bct:id:name" and the body is everything after the third
			// colon. For ">bct:5:hit:a:b" the name is "hit" and the body is "a:b".
			if(sepPos3 < 0 || tokens.length < 3) {
				Log.e(TAG, "invalid token count " + tokens.length + " in msg: "
						+ msg);
				return;
			}
			RemoteComponent senderEndpoint = findComponent(realId);
			if (senderEndpoint == null) {
				Log.e(TAG, "Remtoe sender component unknown, skip bct: " + msg);
				return;
			}

			// send as broadcast
			int localId = 0;
			String messageName = tokens[2];
			String messageBody = msg.substring(sepPos3 + 1);
			bridge.sendMessage(senderEndpoint, localId, messageName,
					messageBody);
			return;
		}
		if (msg.startsWith(">msg:")) {
			if (sepPos3 < 0 || tokens.length < 4) {
				Log.e(TAG, "invalid token count " + tokens.length + " in msg: "
						+ msg);
				return;
			}
			RemoteComponent senderEndpoint = findComponent(realId);
			if (senderEndpoint == null) {
				Log.e(TAG, "Remtoe sender component unknown, skip msg: " + msg);
				return;
			}

			// The second id is the local target and is limited to 0..0xffff in the same way.
			int localId = parseId(tokens[2]);
			if (localId == -1
					|| (localId & ~0xffff) != 0) {
				Log.e(TAG, "invalid local id in msg: " + msg);
				return;
			}

			// dispatch at gameNet
			String messageName = tokens[3];
			// Without a fourth colon the message has no body, so an empty one is passed.
			String messageBody = sepPos4 < 0 ? "" : msg.substring(sepPos4 + 1);
			bridge.sendMessage(senderEndpoint, localId, messageName,
					messageBody);
			return;
		}		
		if (msg.startsWith(">r2r:")) {
			// Router messages must carry id 1, the value sendRouterMessage writes.
			if(realId != 1 || tokens.length < 4) {
				Log.e(TAG, "Invalid r2r msg: " + msg);
				return;
			}
			// dispatch to own router
			bridge.onBridgeMessage(tokens[2], tokens[3], this);			
			return;
		}
		
		Log.w(TAG, "unknown msg kind: " + msg);
	}

	// parses an id token, gives -1 if the token is not a number
	private static int parseId(String token) {
		try {
			return Integer.parseInt(token);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	// lookup an endpoint on the remote bridge with 
	// the locaId that was given for that side
	// gives null, if endpoint is unknown.
	private final RemoteComponent findComponent(int sendersLowId) {
		RemoteComponent result = null;
		
		if(localMask == 0) {
			// not yet handshaked, we cannot find anything...
			return null;
		}		
		// Searches for the full id the component got in addComp, e.g. 5 | 0x23450000.
		int combinedId = sendersLowId | localMask;

		for(Iterator it = components.iterator(); it.hasNext();) {
			RemoteComponent one = (RemoteComponent) it.next();
			if(one.mask == combinedId) {
				result = one;
				break;
			}			
		}
		
		if(result == null && DebugFlags.logComponents) {
			Log.w(TAG, "RemoteComponent not found! lowId: 0x"
					+ Integer.toHexString(sendersLowId) + ", mask: 0x"
					+ Integer.toHexString(localMask)
					+ ", know " + components.size() + " components.");
			// log list of stored components
			int count = 0;
			for(Iterator it = components.iterator(); it.hasNext();) {
				RemoteComponent one = (RemoteComponent) it.next();
				count++;
				Log.w(TAG, count + ": " + one.toString());
			}			
		}
		return result;
	}	
	
	/**
	 * Expects "PB_CP:init:<version>:<name>". tokens[0] is not checked here, because the listener
	 * only passes lines starting with PB_CP. It returns true at once if the handshake is already
	 * done, so a repeated init is ignored. It returns false on a short line, a wrong kind or
	 * version, or a registration result of 0.
	 */
	final boolean handleHandshake(String firstMsg) {
		if (handshakeId != 0) {
			return true;
		}
		Log.i(TAG, "Handshake msg: " + firstMsg);

		String tokens[] = firstMsg.split(":");
		if (tokens.length < 4) {
			return false;
		}
		if (!tokens[1].equals("init")) {
			return false;
		}
		if (!tokens[2].equals(GameSettings.versionString)) {
			Log.e(TAG, "Deny handshake: version mismatch! "
					+ GameSettings.versionString + " vs " + tokens[2]);
			return false;
		}

		remoteName = new String(tokens[3]);

		// registerComponent gives the id, never 0. The accept goes out only once both our init and
		// this id exist.
		handshakeId = bridge.registerComponent(localEndpoint, localMask);
		if(handshakeId != 0) {
			sendAccept();
		}
		return handshakeId != 0;
	}	
	
	/**
	 * Blocks while outputQueue is full; it returns false only if interrupted while waiting, and
	 * then the line is dropped.
	 */
	public final boolean enqueue(String msg) {
		boolean result = true;
		try {
			outputQueue.put(msg);
		} catch (InterruptedException e) {
			Log.e(TAG, "Failed to put msg [" + msg + "], err: " + e.toString());
			result = false;
		}
		return result;
	}	

	/**
	 * Returns false while no writer exists. The accept is tried here as well as in
	 * handleHandshake, so whichever of the two runs second sends it, and it goes out once.
	 */
	protected final boolean sendHandshake() {
		if (writer == null) {
			return false;
		}
		boolean result = enqueue("PB_CP:init:" + GameSettings.versionString
				+ ":OpponentName\n");
		initSent = true;
		sendAccept();
		return result;
	}	
	
	private boolean sendAccept() {
		if(writer == null || handshakeId == 0 || !initSent) {
			return false;
		}
		String msg = ">accept:0\n";
		return enqueue(msg);
	}

	/**
	 * Id 1 is the one handleMessage demands for r2r on the receiving side.
	 */
	public final void sendRouterMessage(String msgName, String msgBody) {
		enqueue(">r2r:1:" + msgName + ":" + msgBody);
	}
	
	// shuts the bridge down, the reason is logged
	public abstract void shutdown(String reason);
}
