/*
 * Body of the single deliver thread: takes queued messages one at a time and hands each to its
 * receivers while locked on the components vector. A message to id 0 goes to every local component
 * except the sender; a message to any other id goes to the first endpoint whose mask equals it.
 * The loop ends when running is false, on interruption or on a Finish body, and then clears
 * deliverThread so sendMessage refuses further messages.
 */
package com.dalleno.bridge;

import android.util.Log;

import com.dalleno.CosmicPatrol.DebugFlags;

import java.util.Iterator;

final class MessageDeliverRunnable implements Runnable {
    final EventSource bridge;

    MessageDeliverRunnable(EventSource source) {
        bridge = source;
    }

    @Override
    public final void run() {
        PendingComponent pendingcomponent;
        do {
            if (!bridge.running)
                break;
            try {
                pendingcomponent = (PendingComponent) bridge.queue.take();
            } catch (InterruptedException interruptedexception) {
                interruptedexception.printStackTrace();
                pendingcomponent = null;
            }
            if (pendingcomponent == null)
                break;
            // The check is on the body only, so any message whose text is Finish ends delivery,
            // whatever its kind.
            if (pendingcomponent.value.equals("Finish")) {
                if (DebugFlags.routerLog)
                    Log.d(EventSource.TAG, "Close router message deliver");
                break;
            }
            boolean toAll = pendingcomponent.id == 0;
            int senderId = pendingcomponent.component.getMask();
            //  a broadcast always counts as delivered
            boolean delivered = toAll;
            synchronized (bridge.components) {
                Iterator iterator = bridge.components.iterator();
                do {
                    if (!iterator.hasNext())
                        break;
                    BridgeCallback eventconsumer = (BridgeCallback) iterator.next();
                    if (pendingcomponent.component != eventconsumer) {
                        int receiverId = 0;
                        // Plain consumers have no mask, so they take part only in broadcasts, with
                        // receiverId 0.
                        if (eventconsumer instanceof BridgeEndpoint) {
                            BridgeEndpoint bridgecomponent =
                                    (BridgeEndpoint) eventconsumer;
                            receiverId = bridgecomponent.getMask();
                        } else if (!toAll) {
                            continue;
                        }
                        // For example mask 0x00020003 has both halves set and is skipped by a
                        // broadcast, while masks 5 and 0x00020000 receive it.
                        if (toAll) {
                            //  broadcasts are not passed to remote components (high and low id set)
                            if (pendingcomponent.id == senderId
                                    || (~0xffff & receiverId) != 0 && (receiverId & 0xffff) != 0)
                                continue;
                        } else if (receiverId != pendingcomponent.id) {
                            continue;
                        }
                        eventconsumer.onMessage(senderId, pendingcomponent.name, pendingcomponent.value);
                        delivered = true;
                        if (!toAll)
                            break;
                    }
                } while (true);
            }
            // A directed message that matched no one is logged and the component list dumped; the
            // message itself is dropped.
            if (delivered) {
                if (DebugFlags.routerLog)
                    Log.d(EventSource.TAG,
                            "msg send! sender:" + pendingcomponent.component.getName()
                                    + ", addr:" + Integer.toHexString(pendingcomponent.id)
                                    + ", kind:" + pendingcomponent.name + ", msg:" + pendingcomponent.value);
                continue;
            }
            Log.w(EventSource.TAG, "msg skipped <receiver unknown> ! sender:" + pendingcomponent.component.getName() + ", addr:" + Integer.toHexString(pendingcomponent.id) + ", kind:" + pendingcomponent.name + ", msg:" + pendingcomponent.value);
            bridge.dumpComponents();
        } while (true);
        bridge.deliverThread = null;
    }
}
