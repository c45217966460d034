/*
 * Dialog button handler that only cancels the dialog; the ActProfiles it holds is never used.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ProfileDialogCancel implements DialogInterface.OnClickListener {
    final ActProfiles profiles;

    ProfileDialogCancel(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
    }
}
