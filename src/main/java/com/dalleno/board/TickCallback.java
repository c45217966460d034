/*
 * Notified after a timer tick in which any tickable reported a change.
 */
package com.dalleno.board;

public interface TickCallback
{
    void onTick();
}
