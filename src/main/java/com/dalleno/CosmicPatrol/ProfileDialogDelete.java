package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ProfileDialogDelete implements DialogInterface.OnClickListener {
    final ActProfiles profiles;

    ProfileDialogDelete(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // The profile is deleted first, and then the dialog is cancelled.
        this.profiles.deleteSelectedProfile();
        dialog.cancel();
    }
}
