/*
 * Bridge callback for the board setup screen. It ignores components being added or removed and
 * reacts only to messages of kind "op-profile updated". For those it posts a
 * SetupBoardProfileUpdateTask to the board's handler, so the profile refresh and the start attempt
 * run on that handler's thread.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;

import com.dalleno.bridge.BridgeCallback;

final class SetupBoardMessageListener implements BridgeCallback {
    final ActSetupBoard board;

    SetupBoardMessageListener(ActSetupBoard board) {
        this.board = board;
    }

    @Override
    public final void onComponentAdded(final String name, final String kind, final int id) {
        // nothing to do
    }

    @Override
    public final void onComponentRemoved(final int id) {
        // nothing to do
    }

    @Override
    public final void onMessage(final int id, final String kind, final String message) {
        if (DebugFlags.LOG_VERBOSE) {
            Log.v(ActSetupBoard.logTag, "setup_board_SI got msg: " + message + ", kind: " + kind + ", from: " + id);
        }

        // The kind is compared exactly, and the message text is only logged, never read.
        if (kind.equals("op-profile updated")) {
            board.handler.post(new SetupBoardProfileUpdateTask(this));
        }
    }

    @Override
    public final String getName() {
        return "setup_board_SI";
    }
}
