/*
 * Dialog button handler that cancels its dialog and then calls refreshLogBook on the activity
 * directly, inside the click callback.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class RefreshDialogListener implements DialogInterface.OnClickListener {
    final ActLogBook activity;

    RefreshDialogListener(ActLogBook activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
        activity.refreshLogBook();
    }
}
