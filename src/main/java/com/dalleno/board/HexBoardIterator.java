package com.dalleno.board;

/**<p>A circular iterator over the cell matrix of the currently set
 * Layout.  The search winds around the Layout in a clockwise pattern.
 *
 * @see HexBoard#setLayout
 */

final class HexBoardIterator implements GridIterator {

  final HexBoard owner;

  /** Position of the last successful call to next(). */
  private Point2 position;
  /** Position of the search head when searching for the next position. */
  private Point2 cursor;

  /** Step count into the current arm. */
  private int stepCount;
  /** How many positions to travel on each leg. */
  private int armLengths[];
  /** How many clockwise turns to take from current direction. */
  private int turnSteps[];

  /** Index describing which arm to move on. */
  private int armIndex;
  /** The current direction of a valid search in progress. */
  private int direction;

  HexBoardIterator(HexBoard owner) {
    this.owner = owner;
    this.position = new Point2();
    this.cursor = new Point2();
    this.stepCount = 0;
    // Arms of a ring walked around the ship. reset() sets arms 2 and 5 to the ship length.
    this.armLengths = new int[] {1, 1, 1, 1, 1, 1};
    // Clockwise turns applied at the start of each arm. The first turn of 3 reverses the ship
    // direction.
    this.turnSteps = new int[] {3, 2, 1, 1, 1, 1};
    this.armIndex = 0;
    // Stays -1 until reset(). Without a ship, the first turn makes it 2.
    this.direction = -1;
  }

  /** Rebuild the internal state (the leg lenghts) to match the
   * current ship. */
  public final void
  reset() {
    // the whole ship must lie on the board.
    if (this.owner.ship != null) {
      Point2 start = new Point2(this.owner.ship.getPosition());
      Point2 end = new Point2(this.owner.ship.getPosition());
      // Both ends of the ship must be on the board, or reset() throws.
      this.owner.move(end, this.owner.ship.direction, this.owner.ship.length - 1);
      if (this.owner.isInside(start) == false || this.owner.isInside(end) == false)
        throw new RuntimeException("Cannot iterate over missplaced ship: " + this.owner.ship);

      int accross = this.owner.ship.length;
      this.armLengths[5] = accross;
      this.armLengths[2] = accross;
    }

    this.stepCount = 0;
    this.armIndex = 0;

    // start the search at the position of the ship
    if (this.owner.ship != null) {
      // The start cell itself is not reported; each hit is at least one move past the previous
      // one.
      this.position.set(this.owner.ship.row, this.owner.ship.col);
      this.direction = this.owner.ship.direction;
    } else {
      // Without a ship the search starts off the board at (-1,-1).
      this.position.set(-1, -1);
      this.direction = -1;
    }

    this.cursor.set(this.position);
  }

  /** If stage is true, then advance the search if found.  If stage is false then just
   * return if a next position exists.
   * @return True if the search was sucessful.  Information the
   * search advances only when stage is true:<br>
   *   armIndex<br>
   *   stepCount<br>
   *   direction<br>
   *    position */
  private boolean
  advance(boolean stage) {

    // Copies let hasNext() probe without changing the saved state.
    int r_armIndex = this.armIndex;
    int r_stepCount = this.stepCount;
    int r_direction = this.direction;

    // all arms have been walked
    if (this.armIndex == this.armLengths.length)
      return false;

    // start the search from the last found position
    this.cursor.set(this.position);
    boolean found = false;
    while (r_armIndex < this.armLengths.length) {
      // turn at the start of each arm
      if (r_stepCount == 0) {
        // One turn per arm: a saved state always has a step count of at least 1, so resuming never
        // turns twice.
        r_direction = (r_direction + this.turnSteps[r_armIndex]) % 6;
      }

      if (r_stepCount >= this.armLengths[r_armIndex]) {
        ++r_armIndex;
        r_stepCount = 0;
      } else {
        // Off-board cells are stepped over but still count toward the arm length.
        this.owner.move(this.cursor, r_direction);
        ++r_stepCount;
        if (this.owner.isInside(this.cursor)) {
          found = true;
          break;
        }
      }
    }

    // if we don't find one then don't move (by leaving
    // ourselves true to our original positions)
    if (found && stage) {
      // save the latest validated info so we can continue from it
      // in the next search
      this.armIndex = r_armIndex;
      this.stepCount = r_stepCount;
      this.direction = r_direction;
      this.position.set(this.cursor);
    }

    return found;
  }

  /** @return True if next() will return a cell. */
  @Override
  public final boolean
  hasNext() {
    return advance(false);
  }

  /** @return The next Object in the search, starting at the location
   * of the last successful search and winding around in a clockwise
   * direction; null if there is none. */
  @Override
  public final Object
  next() {
    // hasNext() followed by next() runs the same search twice.
    if (advance(true)) {
      int index = this.owner.cellIndex(this.position);
      return this.owner.cells[index];
    }

    return null;
  }

  /** The index of the cell recently reported by next(). */
  @Override
  public final int
  index() {
    return this.owner.cellIndex(this.position);
  }

  /** The position of cell recently reported by next(). */
  @Override
  public final Point2
  position() {
    return this.position;
  }

  /** Not supported by this iterator. */
  @Override
  public final void
  remove() {
    throw new RuntimeException("not supported by this iterator");
  }
}
