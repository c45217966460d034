package com.dalleno.board;

import android.util.Log;

import com.dalleno.CosmicPatrol.Config;
import com.dalleno.CosmicPatrol.Ship;

import java.util.Random;

/**
 * A board of square cells with four directions:
 * 0 up, 1 right, 2 down and 3 left.
 */
public final class SquareBoard extends CellGrid {

  /** Create an empty board. */
  public
  SquareBoard(int w, int h, Object cells[]) {
    super(w, h, cells);

    this.ringIterator = new SquareBoardIterator(this);

    if (Config.VERBOSE) Log.v("cctSquare", "Create");
  }

  /** Calls super.setShip(), and then calls
   * SquareBoardIterator.reset(). */
  @Override
  public final void
  setShip(Ship ship) {
    super.setShip(ship);
    ((SquareBoardIterator)this.ringIterator).reset();
  }

  @Override
  public final int
  sideCount() {
    return 4;
  }

  /** Clockwise. */
  @Override
  public final int
  nextDirection(int direction) {
    // 3 wraps to 0.
    return (++direction) & 3;
  }

  @Override
  public final int
  opposite(int direction) {
    // E.g. 1 (right) faces 3 (left).
    return (direction + 2) & 3;
  }

  /** Non-toroidal shape: true if x and y are greater-or-equal
   * to (0,0) and less than (width, height). */
  @Override
  public final boolean
  isInside(Point2 pos) {
    return isInside(pos.getX(), pos.getY());
  }

  /** Non-toroidal shape: true if x and y are greater-or-equal
   * to (0,0) and less than (width, height). */
  @Override
  public final boolean
  isInside(int x, int y) {
    return (x >= 0 && x < this.width)
      && (y >= 0 && y < this.height);
  }

  @Override
  public final int
  cellIndex(Point2 pos) {
    if (Config.DEBUG && !isInside(pos))
      throw new RuntimeException("cellPosToInxed failed, not inside board! "+pos);

    // Row-major: width 8 and (3,2) give 19.
    return pos.getY() * this.width + pos.getX();
  }

  @Override
  public final byte
  randomDirection(Random rand) {
    return (byte) rand.nextInt(4);
  }

  /** Move a Point2 one cell in the given direction. */
  @Override
  public final void
  move(Point2 pos, int direction) {
    move(pos, direction, 1);
  }

  @Override
  public final void
  move(Point2 pos, int direction, int length) {
    // A direction outside 0 to 3 leaves the position unchanged. A length of 0 is a no-op.
    switch (direction) {
      case 0:
        pos.set(pos.getX(), pos.getY() - length);
        break;
      case 1:
        pos.set(pos.getX() + length, pos.getY());
        break;
      case 2:
        pos.set(pos.getX(), pos.getY() + length);
        break;
      case 3:
        pos.set(pos.getX() - length, pos.getY());
        break;
    }
  }

  /** Given a neighbour index, translate its position in the neighbours array
   * as equivalent to an angle, expressed in degrees, of its placement in
   * relation to the local cell.  Range=[0-359] */
  @Override
  public final float
  angle(byte neighbourIndex) {
    // Index 5 wraps to 90 degrees.
    return (neighbourIndex % 4) * 90;
  }

  /** always return zero. */
  @Override
  public final int
  adjustRow(Point2 left, Point2 middle, Point2 right) {
    // Square rows need no parity adjustment.
    return 0;
  }
}
