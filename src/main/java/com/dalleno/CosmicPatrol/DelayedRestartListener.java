/*
 * Dialog button handler that cancels its dialog and schedules a DelayedRestartRunnable on the
 * activity's UI handler one second (1000 ms) later.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class DelayedRestartListener implements DialogInterface.OnClickListener {
    final ActLogBook activity;

    DelayedRestartListener(ActLogBook actlogbook) {
        activity = actlogbook;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        activity.uiHandler.postDelayed(new DelayedRestartRunnable(this), 1000L);
    }
}
