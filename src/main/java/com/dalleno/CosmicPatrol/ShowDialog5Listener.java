package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ShowDialog5Listener implements DialogInterface.OnClickListener {
    final ActLogBook activity;

    ShowDialog5Listener(ActLogBook actlogbook) {
        activity = actlogbook;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
        activity.showDialog(5);
    }
}
