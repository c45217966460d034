package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class SetupBoardConfirm implements DialogInterface.OnClickListener {
    final ActSetupBoard board;

    SetupBoardConfirm(ActSetupBoard board) {
        this.board = board;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The profile is saved before the dialog is closed and the game start is attempted. In a
        // duel it goes to the opponent too, whose setup waits for these settings.
        board.app.saveProfile(board.userProfile);
        board.app.getEventSource().sendProfileToAll(board.userProfile);
        board.closeSettingsDialog();
        board.markSettingsLoaded();
        board.tryStartGame();
    }
}
