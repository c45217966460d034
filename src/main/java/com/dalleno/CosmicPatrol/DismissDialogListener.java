/*
 * Dialog button handler that cancels the dialog it belongs to and does nothing else.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    final ActLogBook activity;

    DismissDialogListener(ActLogBook activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
    }
}
