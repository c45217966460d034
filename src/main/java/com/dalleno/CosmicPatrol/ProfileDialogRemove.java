package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ProfileDialogRemove implements DialogInterface.OnClickListener {
    final ActProfiles profiles;

    ProfileDialogRemove(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // The removal is taken from the dialog while it is still open, before cancel.
        profiles.renameProfile(dialog);
        dialog.cancel();
    }
}
