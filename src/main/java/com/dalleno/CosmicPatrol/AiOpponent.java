/*
 * A computer opponent built on BattleLogicCore. It places its fleet at random, and each time the
 * state turns to S_AWAIT_USER it posts an AiDrawTask that fires 1200 ms later. That task reads and
 * updates targetCell and mercyCount here. It calls pickNextTarget when no wounded ship is being
 * followed, and pickHealTarget to keep following one. pickHealTarget overwrites the shared coord
 * field on every call.
 */
package com.dalleno.CosmicPatrol;

import android.app.Application;
import android.util.Log;

import com.dalleno.board.CellGrid;
import com.dalleno.board.Point2;

public class AiOpponent extends BattleLogicCore {
    static final String logTag = AiOpponent.class.getSimpleName();

    /**
     * Cell index of the last hit on a ship still being followed, or -1 when there is none.
     * AiDrawTask sets it after a hit that does not sink and clears it on a sink.
     */
    int targetCell = -1;
    /**
     * Counts ships sunk in a row without a miss. AiDrawTask increments it on each sink and resets
     * it on a miss, and pickNextTarget uses it to steer away from ships.
     */
    int mercyCount = 0;
    /**
     * Fixed for each opponent at 0 to 3 and passed to findFreeCell on every free-cell pick.
     */
    private int aiStyle = 0;

    protected Point2 coord = new Point2();

    private Application application;

    public AiOpponent(Application application, final GameSettings settings) {
        super(settings, 1);
        this.logPrefix = "[AI] ";
        this.application = application;
        this.ownBoard.setLogPrefix("AI");
        this.opBoard.setLogPrefix("USER");
        this.aiStyle = settings.random.nextInt(4);
    }

    final public void placeFleet() {
        this.ownBoard.resetShips();
        this.ownBoard.placeRandomly();
        this.ownBoard.setLogPrefix("AI");
        this.opBoard.setLogPrefix("USER");
        // The AI waits in S_GETTING_READY until the user's fleet is complete as well.
        if (!this.opBoard.isFleetComplete()) {
            this.setState(BattleConstants.S_GETTING_READY);
        } else {
            this.setState(BattleConstants.S_AWAIT_USER);
        }
    }

    public static boolean isAvailable() {
        return true;
    }

    @Override
    protected final void onConnected() {
        if (!this.ownBoard.isFleetComplete()) {
            this.requestDump();
        } else {
            super.onConnected();
        }
    }

    @Override
    protected final void recordStateTime(final int state) {
        if (DebugFlags.LOG) {
            Log.d(logTag, "[" + this.connectionId + ":AI] state change: " + BattleConstants.stateNames[this.state] + " -> " + BattleConstants.stateNames[state]);
        }

        // this.state still holds the old state here, because super records the new one afterwards.
        // Leaving S_GETTING_READY for either turn state resumes work on any damaged user ship.
        if ((state == BattleConstants.S_AWAIT_USER || state == BattleConstants.S_AWAIT_OPPONENT) && this.state == BattleConstants.S_GETTING_READY) {
            this.targetCell = this.opBoard.findDamagedShot();
        }
        super.recordStateTime(state);
    }

    /**
     * In state 2 (awaiting this player's draw) the draw is made after a short delay.
     */
    @Override
    protected final void onStateChanged() {
        if (this.state == BattleConstants.S_AWAIT_USER) {
        	if (DebugFlags.LOG) {
        		Log.d(logTag, "AI[" + this.connectionId + "]: got state 'await user draw', call makeDraw().");
        	}
            // AiDrawTask checks the state again when it runs, so a state change during the delay
            // skips the draw.
            handler.postDelayed(new AiDrawTask(this), 1200);
        }
        super.onStateChanged();
    }

    /**
     * Selection of a new target cell when no wounded ship is followed.
     * @return the cell index
     */
    final int pickNextTarget() {
        int cellIx = targetCell;

        // If every ship is sunk, the cheat loop leaves cellIx at targetCell, and a -1 there ends
        // in the exception below.
        if (DebugFlags.AI_CHEAT && mercyCount == 0) {
            // aim at the first ship that is not sunk yet
            for (Object item : this.opBoard.copyShips()) {
                Ship ship = (Ship) item;
                if (ship.isSunk())
                    continue;
                cellIx = this.opBoard.cellIndexOf(new Point2(ship.row, ship.col));
                break;
            }
        } else {
            cellIx = this.opBoard.findFreeCell(true, this.aiStyle);
        }
        if (cellIx == -1) {
            throw new RuntimeException("AI: no unmarked cells; board full?!?");
        }

        // avoid cells with ships for some picks if mercyCount > 0
        if (mercyCount > 0) {
            // Re-picks at most mercyCount times while the pick lands on a ship. With mercyCount 2,
            // a ship cell can still be returned after the second re-pick.
            int mercyTurns = mercyCount;
            while (mercyTurns > 0 && this.opBoard.cells[cellIx].hasShip()) {
                mercyTurns--;

                cellIx = this.opBoard.findFreeCell(true, this.aiStyle);
                if (cellIx == -1) {
                    throw new RuntimeException("AI: no unmarked cells; board full?!?");
                }
            }

            if (DebugFlags.LOG) {
                Log.d(logTag, "mercy to the user");
            }
        }
        return cellIx;
    }

    /**
     * follow the wounded ship at the last hit along its line, first in one
     * direction and then in the other, until an untouched cell is found.
     *
     * @return cell index of next target.
     */
    final int pickHealTarget() {

        boolean failed = true;
        int cellIx = targetCell;
        Point2 lastHit;

        CellGrid cellGrid = this.opBoard.getLayout();
        Ship last;

        last = this.opBoard.cells[targetCell].ship;
        if (last == null) {
            throw new RuntimeException("expect a wound ship at last hit");
        }

        // coordinates of the last hit
        this.opBoard.fillPosition(targetCell, this.coord);
        lastHit = new Point2(this.coord);

        // After a single hit the ship's line is unknown, so findBestDirection picks a neighbour.
        // That neighbour is checked and returned directly, and both scans are skipped.
        int firstDir;

        // best direction scan
        if (last.hitCount == 1) {
            firstDir = this.opBoard.findBestDirection(lastHit);
            cellGrid.move(this.coord, firstDir); // now have neighbour coord
            cellIx = this.opBoard.cellIndexOf(this.coord);

            if (!this.opBoard.isInside(this.coord) || this.opBoard.cells[cellIx].isShot()) {
                throw new RuntimeException("Invalid best direction returned");
            }

            failed = false; // success
        } else {
            // With two or more hits the ship's direction is known, and a coin flip picks which end
            // to extend first.
            boolean useInitial = this.random.nextInt(2) == 0;
            if (useInitial) {
            	firstDir = last.direction;
            } else {
                firstDir = this.opBoard.getLayout().opposite(last.direction);
            }
        }

        // follow the ship from the last hit in the first direction
        while (failed) {
            // The scan stops at the board edge, at an empty cell (which becomes the target), or at
            // a cell not holding this ship, such as a miss.
            cellGrid.move(this.coord, firstDir);
            if (!this.opBoard.isInside(this.coord)) {
                break;
            }

            cellIx = this.opBoard.cellIndexOf(this.coord);

            // an untouched cell is the next target
            if (this.opBoard.cells[cellIx].isEmpty()) {
                failed = false;
                break;
            }

            if (this.opBoard.cells[cellIx].ship != last) {
                break;
            }
        }

        if (failed) {
            // coord is not reset to the last hit. The reverse walk goes back over the cells just
            // passed, which hold this ship, and then on past the last hit to the far end.
            final int secondDir = this.opBoard.getLayout().opposite(firstDir);
            boolean notFound = false;
            while (true) {
                cellGrid.move(this.coord, secondDir);
                if (this.opBoard.isInside(this.coord)) {
                
                    cellIx = this.opBoard.cellIndexOf(this.coord);

                    // an untouched cell is the next target
                    if (this.opBoard.cells[cellIx].isEmpty()) {
                    	break;
                    }

                    if (this.opBoard.cells[cellIx].ship == last) {
                    	continue;
                    } 
                }
                
                // Reached when the walk leaves the board or meets a cell that is neither empty nor
                // part of this ship. In that case neither end has an empty cell to shoot.
                notFound = true;
                break;
            }

            if (notFound) {
                throw new RuntimeException("cannot find heal ship part");
            }
        }

        return cellIx;
    }
}
