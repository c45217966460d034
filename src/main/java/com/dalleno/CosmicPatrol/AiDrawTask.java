package com.dalleno.CosmicPatrol;

import android.util.Log;

final class AiDrawTask implements Runnable {
    final AiOpponent ai;

    AiDrawTask(AiOpponent ai) {
        this.ai = ai;
    }

    @Override
    public final void run() {
        // check if task fired on a different state than awaiting the draw
        if (this.ai.state != BattleConstants.S_AWAIT_USER) {
            if (DebugFlags.LOG) {
                Log.d(AiOpponent.logTag, "AI[" + this.ai.connectionId + "]: skip makeDraw(), state is: " + BattleConstants.stateNames[ai.state]);
            }
            return;
        }

        // A followed target comes first; otherwise any wounded ship is resumed before a fresh
        // pick.
        int cellIx = this.ai.targetCell;
        if (this.ai.targetCell == -1) {
            if (this.ai.opBoard.hasDamagedShip()) {
                cellIx = this.ai.opBoard.findDamagedShot();
            }
        }

        // A cell of 0 or more is a wound to follow; pickHealTarget reads targetCell, so it is set
        // first.
        if (cellIx < 0) {
            cellIx = this.ai.pickNextTarget();
        } else {
            this.ai.targetCell = cellIx;
            cellIx = this.ai.pickHealTarget();
        }

        // send the draw
        this.ai.sendDraw(cellIx);

        boolean hit = this.ai.opBoard.lastShotHit();

        // on a hit, follow the ship unless it is sunk
        if (hit) {
            if (this.ai.opBoard.isSunkAt(cellIx)) {
                this.ai.targetCell = -1;
                // Sinking ends the chase and adds one mercy; a miss below clears mercy.
                this.ai.mercyCount++;
            } else {
            	this.ai.targetCell = cellIx;
            }
        } else {
            this.ai.mercyCount = 0;

            if (this.ai.ownBoard.findJumpableShip() != -1) {
                int healable = this.ai.ownBoard.countIntactShips();
                int shipCount = this.ai.ownBoard.getShipCount();
                // shipCount must be positive, since nextInt rejects 0. A jump is tried with
                // chance (max - healable) / max; with 5 max and 2 healable, roll 2 to 4 jumps,
                // 3 in 5.
                int roll = this.ai.random.nextInt(shipCount);

                if (roll >= healable) {
                    this.ai.ownBoard.recomputeFreeCells();
                    this.ai.ownBoard.jump();
                    if (DebugFlags.LOG) {
                        Log.d(AiOpponent.logTag, "AI[" + this.ai.connectionId + "] dynamicMoveShip, healShips: " + healable);
                    }
                    // The jump is sent only if prepareJump left a jumped ship.
                    if (this.ai.ownBoard.getJumpedShip() != null) {
                        // send the jump
                        String jumpMsg = this.ai.ownBoard.consumeJumpMessage();

                        if (DebugFlags.LOG) {
                            Log.d(AiOpponent.logTag, "AI[" + this.ai.connectionId + "] dynamicMoveShip, jump: " + jumpMsg);
                        }

                        this.ai.sendJump(jumpMsg);
                    } // end jump OK
                } // end try jump branch
            } // end jump allowed branch
        }

        // Runs after every draw, whether it hit, missed or led to a jump.
        this.ai.checkOpBoardState();
    }
}
