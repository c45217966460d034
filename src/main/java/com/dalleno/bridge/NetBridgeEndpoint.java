package com.dalleno.bridge;

import android.util.Log;

import com.dalleno.CosmicPatrol.DebugFlags;

/**
 * Local endpoint for a bridge. Ids with any localMask bit set belong to the remote side.
 */
final class  NetBridgeEndpoint implements BridgeEndpoint {
	final AbstractBridge owner;
	NetBridgeEndpoint(AbstractBridge owner) {
		this.owner = owner;
	}
	
	public final String getName() { return "NetBridge"; }
	public final String getKind() { return "net-bridge";}
	public final int getMask() { return owner.localMask; } 

	/**
	 * Only logs; no message goes to the remote from here.
	 */
	public final void onMessage(int senderId, String epKind, String msg) {
		// messages are not forwarded to the remote
		if((senderId & owner.localMask) == 0) {
			if(DebugFlags.verbose) {
				Log.v(AbstractBridge.TAG, "Do not forward srvc-msg to remote: " + msg);
			}
		}
	}
	
	public final void onComponentRemoved(int localId) {
		// send remove-message only for own components, because remote-components
		// cannot not survive if their remote goes away.
		// Instead, remote-components send their own remove-msg to
		// us, and these messages are not forwarded.
		if((localId & owner.localMask) == 0) {
			// own endpoint is removed:
			owner.enqueue(">delComp:" + localId);
		}
	}
	public final void onComponentAdded(String name, String kind, int localId) {
		// send only own components to opponent,
		// if remote sends it's components to us, we would appear them
		// as "own" localComponent on the opponent(!)
		if((localId & owner.localMask) == 0) {
			// Sent as ">addComp:id:name:kind", the four-token layout handleMessage expects.
			owner.enqueue(">addComp:" + localId + ":" + name + ":" + kind);
		}
	}
}
