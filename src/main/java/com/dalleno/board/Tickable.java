package com.dalleno.board;

/**
 * Ticked by FrameTicker on its timer thread. delta_ms is the fixed interval, not measured time.
 */
public interface Tickable {

    boolean tick(long delta_ms); // return true if something changed, call tick-callbacks afterwards
    boolean isFinished(); // true if it should be removed
    void onDestroy();
}
