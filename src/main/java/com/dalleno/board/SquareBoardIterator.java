package com.dalleno.board;

/**<p>A circular iterator over the cell matrix of the currently set
 * Layout.  The search winds around the Layout in a clockwise pattern.
 *
 * @see SquareBoard#setLayout
 */

final class SquareBoardIterator implements GridIterator {

  final SquareBoard owner;

  /** Position of the last successful call to next(). */
  private Point2 position;
  /** Position of the search head when searching for the next position. */
  private Point2 cursor;

  /** Step count into the current arm. */
  private int stepCount;
  /** How many positions to travel on each leg. */
  private int armLengths[];

  /** Index describing which arm to move on. */
  private int armIndex;
  /** The current direction of a valid search in progress. */
  private int direction;

  SquareBoardIterator(SquareBoard owner) {
    this.owner = owner;
    this.position = new Point2();
    this.cursor = new Point2();
    this.stepCount = 0;
    // Five spiral arms. reset() sets arms 2 and 4 to the ship length plus one, or to 2 without a
    // ship.
    this.armLengths = new int[] {1, 1, 2, 2, 2};
    this.armIndex = 0;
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
      this.owner.move(end, this.owner.ship.direction, this.owner.ship.length - 1);
      if (this.owner.isInside(start) == false || this.owner.isInside(end) == false)
        throw new RuntimeException("Cannot iterate over missplaced ship: " + this.owner.ship);

      // the long arms are one longer than the ship
      int accross = this.owner.ship.length + 1;
      this.armLengths[4] = accross;
      this.armLengths[2] = accross;
    }

    this.stepCount = 0;
    this.armIndex = 0;

    // start the search at the position of the ship, facing backwards
    if (this.owner.ship != null) {

      // The start cell is not reported itself; each hit is one or more moves away.
      this.position.set(this.owner.ship.row, this.owner.ship.col);
      // opposite(0) is 2, so the walk starts facing away from the ship direction.
      this.direction = (this.owner.ship.direction + this.owner.opposite(0)) & 3;
    } else {
      // default arm lengths without a ship
      this.armLengths[4] = 2;
      this.armLengths[2] = 2;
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
    if (this.armIndex == 5)
      return false;

    // start the search from the last found position
    this.cursor.set(this.position);
    boolean found = false;
    // The turn comes after an arm is used up, so the first arm keeps the starting direction.
    while (r_armIndex < 5) {
      // turn clockwise once the current arm is done
      if (r_stepCount >= this.armLengths[r_armIndex]) {
        ++r_armIndex;
        r_direction = this.owner.nextDirection(r_direction);
        r_stepCount = 0;
      } else {
        // Off-board cells are skipped but still count toward the arm length.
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
