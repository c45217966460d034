/*
 * Stands in the local router for a component on the peer side of a bridge. Add and remove notices
 * are ignored; messages from local senders, whose ids have a zero high half, are written to the
 * bridge as text lines.
 */
package com.dalleno.bridge;

import android.util.Log;

final class RemoteComponent implements BridgeEndpoint {
    public final AbstractBridge bridge;
    String name;
    String kind;
    int mask;

    public RemoteComponent(int mask, String name, String kind, AbstractBridge bridge) {
        this.bridge = bridge;
        this.kind = kind;
        this.name = name;
        this.mask = mask;
        // With a zero high half the deliver loop would treat this mask as local and pass it
        // broadcasts.
        if ((~0xffff & mask) == 0)
            Log.e("RemoteComponent", "Remote component with zero highId created!");
    }

    @Override
    public void onComponentAdded(String compName, String compKind, int compId) {
    }

    @Override
    public void onComponentRemoved(int compId) {
    }

    @Override
    public void onMessage(int fromCompId, String msgKind, String msg) {
        // Messages from ids with a non-zero high half are not forwarded. The line carries the
        // sender id in decimal and only the low 16 bits of this mask: sender 2 to mask 0x00030005
        // with kind k and body b gives >msg:2:5:k:b.
        if ((~0xffff & fromCompId) == 0) {
            bridge.enqueue(">msg:" + fromCompId + ":" + (mask & 0xffff) + ":" + msgKind + ":" + msg);
        }
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String getKind() {
        return kind;
    }

    @Override
    public final int getMask() {
        return mask;
    }

    @Override
    public final String toString() {
        return "RemoteComponent(id:0x" + Integer.toHexString(mask)
                + ",role:" + kind + ",name:" + name + ")";
    }
}
