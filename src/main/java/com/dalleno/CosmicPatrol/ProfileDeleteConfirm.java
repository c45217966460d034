package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ProfileDeleteConfirm implements DialogInterface.OnClickListener {
    final ActProfiles profiles;

    ProfileDeleteConfirm(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
        // Deletion runs in a later handler task, after the dialog has been cancelled.
        this.profiles.handler.post(new ProfileDeleteTask(this));
    }
}
