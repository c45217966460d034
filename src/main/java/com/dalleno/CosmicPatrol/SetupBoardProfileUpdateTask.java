/*
 * Copies the opponent profile from the app into the setup board, then retries the game start with
 * it in place.
 */
package com.dalleno.CosmicPatrol;

final class SetupBoardProfileUpdateTask implements Runnable {
    final SetupBoardMessageListener listener;

    SetupBoardProfileUpdateTask(SetupBoardMessageListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.board.opProfile = listener.board.app.getOpProfile();
        listener.board.tryStartGame();
    }
}
