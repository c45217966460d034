package com.dalleno.board;

import java.util.ArrayList;

/**
 * A sequence of Frames to display, as well as what to do at the end.
 */
public final class Animation {

  /** The AnimatedSprite this animation belongs to. */
  final AnimatedSprite owner;

  /** The name of the animation */
  public String name;

  /** The list of frames */
  public ArrayList frames;

  /** Total time to play this animation */
  public int totalTime;

  /** On finish, go to the beginning of this animation. */
  public boolean loop;

  /** Animations are created by AnimatedSprite while parsing. */
  protected Animation(AnimatedSprite owner) {
    // parseAnimations() fills frames and totalTime; totalTime is the sum of every frame's
    // timeToShow.
    this.owner = owner;
    this.name = null;
    this.frames = new ArrayList();
    this.totalTime = 0;
    this.loop = false;
  }
};
