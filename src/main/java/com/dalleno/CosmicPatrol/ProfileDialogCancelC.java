package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ProfileDialogCancelC implements DialogInterface.OnClickListener {
    final ActProfiles profiles;

    ProfileDialogCancelC(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // Only cancels the dialog; nothing is removed.
        dialog.cancel();
    }
}
