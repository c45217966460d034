package com.dalleno.board;

import android.util.Log;

import com.dalleno.CosmicPatrol.Config;
import com.dalleno.CosmicPatrol.Ship;

import java.util.Random;

/**
 * A board of hexagonal cells with six directions.
 */
public final class
HexBoard extends CellGrid {

  /**
   * Steps per direction, 0 to 5 clockwise from up. Directions 1, 2, 4 and 5 move one row less from
   * an odd column (see move()).
   */
  private final int colOffsets[] = new int[] {0, 1,1, 0,-1,-1};
  private final int rowOffsets[] = new int[] {-1,0,1, 1, 1, 0};

  /** Create an empty board. */
  public
  HexBoard(int w, int h, Object cells[]) {
    super(w, h, cells);

    this.ringIterator = new HexBoardIterator(this);

    if (Config.VERBOSE) Log.v("cctComb", "Create");
  }

  /** Calls super.setShip(), and then calls
   * HexBoardIterator.reset(). */
  @Override
  public final void
  setShip(Ship ship) {
    super.setShip(ship);
    ((HexBoardIterator)this.ringIterator).reset();
  }

  @Override
  public final int
  sideCount() { return 6; }

  @Override
  public final int
  nextDirection(int direction) {
    // Wraps 5 to 0.
    return ++direction % 6;
  }

  @Override
  public final int
  opposite(int direction) {
    // E.g. 1 faces 4.
    return (direction + 3) % 6;
  }

  /** True if the position is within the rectangle
   * defined by (0,0) and (width, height), and is not an even column
   * on the bottom row. */
  @Override
  public final boolean
  isInside(int x, int y) {
    // The bottom row holds only odd columns: with height 5, (2,4) is outside and (3,4) inside.
    return (x >= 0 && y >= 0) && (x < this.width && y < this.height)
      && !(y == this.height - 1 && (x & 1) == 0);
  }

  @Override
  public final boolean
  isInside(Point2 pos) {
    return isInside(pos.getX(), pos.getY());
  }

  @Override
  public final int
  cellIndex(Point2 pos) {
    if (Config.DEBUG && !isInside(pos))
      throw new RuntimeException("cellPosToInxed failed, not inside board!");

    // Row-major: width 8 and (3,2) give 19.
    return pos.getY() * this.width + pos.getX();
  }

  @Override
  public final byte
  randomDirection(Random rand) {
    return (byte) rand.nextInt(6);
  }

  /** Move a Point2 one cell in the given direction. */
  @Override
  public final void
  move(Point2 pos, int direction) {
    move(pos, direction, 1);
  }

  /** The Point2 position changes by reference. */
  @Override
  public final void
  move(Point2 pos, int direction, int length) {
    if (length == 0)
      return;

    // Directions 6 and above wrap, e.g. 7 moves like 1.
    direction = direction % 6;

    int x = pos.getX();
    int y = pos.getY();

    for (int i = 0; i < length; ++i) {
      // Up and down ignore parity. Diagonals use the column before the step: from (3,2) direction
      // 1 reaches (4,1), and from (2,2) it reaches (3,2).
      y += direction % 3 == 0 ?
        rowOffsets[direction] :
        rowOffsets[direction] - ((x & 1) == 0 ? 0 : 1);
      x += colOffsets[direction];
    }
    pos.set(x, y);

    if (Config.DEBUG && !isInside(pos))
      throw new RuntimeException("move called with invalid position!");
  }

  /** Given a neighbour index, in range [0-5], translate its position in the
   * neighbours array as equivalent to an angle, expressed in degrees, of its
   * placement in relation to the local cell.  Range=[0-359] */
  @Override
  public final float
  angle(byte neighbourIndex) {
    // Index 7 wraps to 60 degrees.
    return (neighbourIndex % 6) * 60;
  }

  /** Return the row offset (-1, 0 or 1) to apply to the left cell, from the
   * column parity of the three cells; 0 if the shifted cell is off the board. */
  @Override
  public final int
  adjustRow(Point2 left, Point2 middle, Point2 right) {
    int hop = 0;

    boolean c0 = (left.getX() & 1) == 0;
    boolean c1 = (middle.getX() & 1) == 0;
    boolean c2 = (right.getX() & 1) == 0;

    // A hop happens only when the parities alternate: left and right match and the middle differs.
    // An even middle gives -1, an odd one +1.
    if (c1 == c2 || c0 == c1)
      hop = 0;
    else
      hop = c1 ? -1 : 1;

    // if the cell to hop to is bogus, don't allow jump
    if (!isInside(left.getX(), left.getY() + hop))
      hop = 0;
    return hop;
  }
}
