/*
 * Dialog button handler for the log book screen that only cancels the dialog it was clicked in.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    final ActLogBook activity;

    CancelDialogListener(ActLogBook activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
    }
}
