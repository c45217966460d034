package com.dalleno.CosmicPatrol;

/** Automation-listener on setup screen. */
public interface SetupListener {
  /** Create layout when done. */
  public void createLayout();
  
  /** Automatically place all ships randomly on board. */
  public boolean placeRandomly();
}
