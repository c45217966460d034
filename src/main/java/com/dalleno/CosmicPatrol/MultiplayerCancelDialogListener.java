/*
 * Dialog button handler that only cancels the dialog; onClick does not use the stored multiplayer
 * reference.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class MultiplayerCancelDialogListener implements DialogInterface.OnClickListener {

    final ActMultiplayer multiplayer;
    
    MultiplayerCancelDialogListener(ActMultiplayer outer) {
        multiplayer = outer;
    }

    
    @Override
    public void onClick(DialogInterface dialog, int id) {
         dialog.cancel();
    }
}
