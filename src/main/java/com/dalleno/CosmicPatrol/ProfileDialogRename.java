package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ProfileDialogRename implements DialogInterface.OnClickListener {
    final ActProfiles profiles;

    ProfileDialogRename(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // The new name is taken from the dialog while it is still open, before cancel.
        profiles.renameProfile(dialog);
        dialog.cancel();
    }
}
