/*
 * Holds one string pair offered to a pending queue, copying both strings and keeping a reference
 * to the owning queue.
 */
package com.dalleno.CosmicPatrol;

/**
 * Entry of the pending queue.
 */
public final class QueueEntry {
  final PendingQueue owner;
  public String first = null, second = null;
  
  public QueueEntry(PendingQueue owner, final String msgContents, final String phone) {
    this.owner = owner;
    first = new String(msgContents);
    second = new String(phone);    
  }
}
