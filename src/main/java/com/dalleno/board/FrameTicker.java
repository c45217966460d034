/*
 * Process-wide singleton that drives Tickable objects from one Timer every intervalMs and caches
 * bitmaps by resource id. The first register schedules a TickerTask, and an unregister that
 * empties the list cancels it. stop and resume cancel and restart the task while keeping the list.
 * The task reads tickables, tickCallbacks and intervalMs directly and locks each list while it
 * iterates it.
 */
package com.dalleno.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.dalleno.CosmicPatrol.Config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public final class FrameTicker
{
    private static FrameTicker instance = null;
    private Timer    timer = null;

    private  TimerTask tickTask; // if not null it means task was started

    HashMap bitmapCache = new HashMap();
    LinkedList tickables = new LinkedList(); // element to tick
    LinkedList tickCallbacks = new LinkedList(); // elements to call on tick

    /**
     * Serves as both the timer period and the delta passed to tick, so tickables get the nominal
     * interval, not measured time.
     */
    int intervalMs = 20; // tick-intervall

    private FrameTicker()
    {
        Log.i("FrameTicker", "create()");

        timer = new Timer();
    }

    public static synchronized FrameTicker getInstance() {
        if (instance == null) instance = new FrameTicker();
        return(instance);
    }

    @Override protected final void finalize() throws Throwable {
        timer.cancel();
        timer = null;

        synchronized (tickables) {
            Iterator it = tickables.iterator();
            while (it.hasNext()) {
                Tickable tn = (Tickable) it.next();
                tn.onDestroy();
            }
            tickables.clear();
        }

        Log.i("FrameTicker", "finalize()");
        super.finalize();
    }

    /**
     * Cancels the task but keeps the tickables, so resume can restart ticking. purge drops the
     * cancelled task from the timer queue.
     */
    public final void stop() {
        if (tickTask != null) {
            tickTask.cancel(); tickTask = null;
        }
        timer.purge();
        if (Config.debug) Log.d("FrameTicker", "stop()");
    }

    public final void resume() {
        if (Config.debug) Log.d("FrameTicker", "resume()");
        // With nothing registered no task is scheduled; the next register starts it.
        if (!tickables.isEmpty()) startTask();
    }

    public final void register(Tickable tickable) {
        // timer is set to null only in finalize; registering after that only logs an error.
        if (timer == null) {
            Log.e("FrameTicker", "there is not timer!");
        } else {
            synchronized (tickables) {
                // start new Task if not empty
                if (tickables.isEmpty()) startTask();

                // add new element
                if (!tickables.contains(tickable)) {
                    tickables.add(tickable);
                }
            }
        }
    }

    private void startTask() {
        // Keeps at most one task scheduled; with zero delay the first tick runs at once.
        if (tickTask == null) {
            if (Config.debug) Log.d("FrameTicker", "timer-task: start task!");
            tickTask = new TickerTask(this);
            timer.schedule(tickTask, 0, intervalMs);
        }
    }

    public final void unregister(Tickable tickable)
    {
        synchronized (tickables) {
            if (tickables.remove(tickable)) {
                // stop the tick-timer if the last task was removed
                if(tickables.isEmpty()) {
                    // Only the task is cancelled; with the list empty, resume will not restart it
                    // until something registers.
                    if (tickTask != null) tickTask.cancel();
                    tickTask = null;
                    if (Config.debug) Log.d("FrameTicker", "timer-task: cancel!");
                }
            }
        }
    }

    public final void addCallback(TickCallback callback) {
        synchronized (tickCallbacks) {
            tickCallbacks.add(callback);
        }
    }

    /**
     * Clears tickables without calling onDestroy, unlike finalize, and clears instance so the next
     * getInstance builds a ticker with a new Timer.
     */
    public final void destroy()
    {
        stop();
        timer.cancel();
        Log.i("FrameTicker", "destroySingleton()");
        synchronized (tickables) {
            tickables.clear();
        }
        instance = null;
    }

    /**
     * Returns the cached bitmap for resId and loads through context on a miss. A failed load is
     * logged and stored as null, so the next call for that id tries again.
     */
    public final Bitmap loadBitmap(int resId, Context context)
    {
        Bitmap bm;
        synchronized (bitmapCache) {
            bm = (Bitmap) bitmapCache.get(resId);
            if (bm == null) {
                bm = ((BitmapDrawable) context.getResources().getDrawable(resId)).getBitmap();
                if (bm == null) {
                    Log.e("FrameTicker", "Cannot load bitmap resource! name:"+context.getResources().getResourceName(resId)+" id:0x"+Integer.toHexString(resId));
                }
                bitmapCache.put(new Integer(resId), bm);
            }
        }
        return(bm);
    }
}
