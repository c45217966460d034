package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    final ActLogBook activity;

    DismissDialogListener(ActLogBook actlogbook) {
        activity = actlogbook;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
    }
}
