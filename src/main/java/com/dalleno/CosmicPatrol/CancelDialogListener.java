package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    final ActLogBook activity;

    CancelDialogListener(ActLogBook actlogbook) {
        activity = actlogbook;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
