package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ProfileRestoreBackupConfirm implements DialogInterface.OnClickListener {
    final ActProfiles profiles;

    ProfileRestoreBackupConfirm(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
        // The restore runs in a later handler task, after the dialog has been cancelled.
        this.profiles.handler.post(new ProfileRestoreBackupTask(this));
    }
}
