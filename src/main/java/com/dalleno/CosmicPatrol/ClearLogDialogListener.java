/*
 * Dialog button handler that cancels its dialog and then posts a ClearLogRunnable to the
 * activity's UI handler, so the follow-up runs after the click callback returns.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ClearLogDialogListener implements DialogInterface.OnClickListener {
    final ActLogBook activity;

    ClearLogDialogListener(ActLogBook actlogbook) {
        activity = actlogbook;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        dialoginterface.cancel();
        activity.uiHandler.post(new ClearLogRunnable(this));
    }
}
