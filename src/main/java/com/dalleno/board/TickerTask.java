/*
 * Timer task that FrameTicker runs every period. It ticks each registered tickable and removes
 * finished ones, then runs all callbacks once if any tick returned true.
 */
package com.dalleno.board;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.TimerTask;

final class TickerTask extends TimerTask
{
    final FrameTicker ticker;
    TickerTask(FrameTicker ft) {
        ticker = ft;
    }

    @Override public final void run()
    {
        // tick tickables
        boolean doCallbacks = false;
        synchronized (ticker.tickables) {
            ListIterator it = ticker.tickables.listIterator();
            while (it.hasNext()) {
                Tickable tn = (Tickable) it.next();
                if (tn.tick(ticker.intervalMs)) doCallbacks = true;
                // Removing through the list iterator lets finished tickables drop out mid-loop
                // without a ConcurrentModificationException; onDestroy is not called for them.
                if (tn.isFinished()) it.remove();
            }
        }

        // do callbacks
        if (doCallbacks) {
            synchronized (ticker.tickCallbacks) {
                Iterator it = ticker.tickCallbacks.iterator();
                while (it.hasNext()) {
                    TickCallback tc = (TickCallback) it.next();
                    tc.onTick();
                }
            }
        }
    }
}
