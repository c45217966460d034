package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ProfileDialogReset implements DialogInterface.OnClickListener {
    final ActProfiles profiles;

    ProfileDialogReset(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // Changes are discarded first, and then the dialog is cancelled.
        this.profiles.deleteSelectedProfile();
        dialog.cancel();
    }
}
