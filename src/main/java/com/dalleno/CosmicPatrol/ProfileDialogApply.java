package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ProfileDialogApply implements DialogInterface.OnClickListener {
    final ActProfiles profiles;

    ProfileDialogApply(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // The nickname is read from the dialog before it is cancelled, then the list is updated.
        profiles.createProfile(dialog);
        dialog.cancel();
        profiles.refreshProfileList();
    }
}
