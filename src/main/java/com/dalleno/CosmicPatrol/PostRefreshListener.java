/*
 * Dialog button handler that cancels its dialog, then posts a RefreshRunnable to the activity's UI
 * handler, which calls reloadLogBook once the handler runs it.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class PostRefreshListener implements DialogInterface.OnClickListener {
    final ActLogBook activity;

    PostRefreshListener(ActLogBook activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
        activity.uiHandler.post(new RefreshRunnable(this));
    }
}
