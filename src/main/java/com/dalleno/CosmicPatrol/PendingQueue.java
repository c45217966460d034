package com.dalleno.CosmicPatrol;

import java.util.Vector;

/**
 * Bounded queue of string pairs.
 */
public final class PendingQueue {
  Vector entries = null;
  
  /**
   * Capacity limit. offer refuses new entries once the queue holds this many.
   */
  static final int maxEntries = 8;

  public PendingQueue() {
    entries = new Vector(maxEntries);
  }
  
  /**
   * When the queue is full this returns false and never evicts an older entry.
   */
  public synchronized boolean offer(final String msg, final String nr) {
    boolean res = false;
    
    if (entries.size() == maxEntries) {
      res = false;
    }
    else {
      QueueEntry qe = new QueueEntry(this, msg, nr);
      entries.add(qe);
      res = true;
    }
    
    return res;
  }
  
  /**
   * Get next entry from queue, if any (FIFO) or null
   */
  public synchronized QueueEntry poll() {
    QueueEntry qe = null;
    if (!entries.isEmpty()) {
      // Removing from the front gives FIFO order.
      qe = (QueueEntry)entries.remove(0);
    } 
    return qe;
  }
}
