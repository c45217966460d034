/*
 * Closes the clicked dialog, then asks the log book to show its dialog 5, so one dialog hands over
 * to the next.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class RankUpgradeDialogListener implements DialogInterface.OnClickListener {
    final ActLogBook activity;

    RankUpgradeDialogListener(ActLogBook activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
        activity.showDialog(5);
    }
}
