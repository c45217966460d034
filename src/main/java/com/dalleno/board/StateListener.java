package com.dalleno.board;

/** A listener for state events of an AnimatedSprite. */
public interface StateListener {
}
