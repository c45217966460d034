package com.dalleno.board;

/** Notify when the last frame of a non-looped animation
 * is finished. */
public interface AnimationEndListener {

  /**
   * Also called when the animation is stopped or replaced early.
   */
  public void onAnimationEnd();
}
