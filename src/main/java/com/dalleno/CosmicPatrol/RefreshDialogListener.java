package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class RefreshDialogListener implements DialogInterface.OnClickListener {
    final ActLogBook activity;

    RefreshDialogListener(ActLogBook actlogbook) {
        activity = actlogbook;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
        activity.refreshLogBook();
    }
}
