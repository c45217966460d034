/*
 * Dialog button listener built with the profiles screen; a click cancels the dialog that sent it,
 * so that dialog's cancel handling runs.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ProfileCreateCancel implements DialogInterface.OnClickListener {
    final ActProfiles profiles;

    ProfileCreateCancel(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // Only cancels the dialog; no profile is created.
        dialog.cancel();
    }
}
