package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ProfileSaveConfirm implements DialogInterface.OnClickListener {
    final ActProfiles profiles;

    ProfileSaveConfirm(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
        // Saving is posted to the handler, so it runs after this click callback returns.
        this.profiles.handler.post(new ProfileSaveTask(this));
    }
}
