package com.dalleno.board;

/**
 * A callback for frame events of an AnimatedSprite.
 */
public interface SpriteListener {

}
