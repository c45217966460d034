/*
 * Dialog button handler that only cancels the dialog; onClick does not use the stored setup
 * reference.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class NetworkSetupCancelListener implements DialogInterface.OnClickListener {

    final ActNetworkSetup setup;

    NetworkSetupCancelListener(ActNetworkSetup outer) {
        setup = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
