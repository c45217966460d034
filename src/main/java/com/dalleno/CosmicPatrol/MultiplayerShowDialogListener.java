/*
 * Dialog button handler that cancels the current dialog and then opens the activity's managed
 * dialog with id 3.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class MultiplayerShowDialogListener implements DialogInterface.OnClickListener {

    final ActMultiplayer multiplayer;
    
    MultiplayerShowDialogListener(ActMultiplayer outer) {
        multiplayer = outer;
    }

    
    @Override
    public void onClick(DialogInterface dialog, int id) {
         dialog.cancel();
         multiplayer.showDialog(3);
    }
}
