package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class PostRefreshListener implements DialogInterface.OnClickListener {
    final ActLogBook activity;

    PostRefreshListener(ActLogBook actlogbook) {
        activity = actlogbook;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
        activity.uiHandler.post(new RefreshRunnable(this));
    }
}
