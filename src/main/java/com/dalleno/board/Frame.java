package com.dalleno.board;

import android.graphics.Rect;

/**
 * Represents some sprite artwork in the parent Bitmap, to display for
 * some time.
 */
public final class Frame {

  /** The AnimatedSprite this frame belongs to. */
  final AnimatedSprite owner;

  /** The source rectangle location for this frame. */
  public Rect srcRect;

  /** A rectangle around the frame for calculating collision. */
  public Rect boundingBox;

  /** Time to display frame. */
  public int timeToShow;

  /** Scale to apply to sprites when rendering. */
  public float scale;

  /** Angle to add to the rotation of AnimatedSprite. */
  public float rotateStep;

  /** 0 to 1 alpha. */
  public float alpha;

  /** Frames are created by AnimatedSprite while parsing. */
  protected Frame(AnimatedSprite owner) {
    this.owner = owner;
    this.srcRect = new Rect();
    // Stays null unless a bbox element follows this frame.
    this.boundingBox = null;
    // A timeToShow of 0 makes the sprite hold on this frame.
    this.timeToShow = 0;
    // parseAnimations() assigns the scale, defaulting to 1.
    this.scale = 0;
    this.rotateStep = 0;
    this.alpha = 1;
  }
};
