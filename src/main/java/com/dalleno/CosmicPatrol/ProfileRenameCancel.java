/*
 * Button listener that closes the dialog it belongs to. The ActProfiles it keeps is stored, but
 * the click never reads it.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ProfileRenameCancel implements DialogInterface.OnClickListener {
    final ActProfiles profiles;

    ProfileRenameCancel(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // Only cancels the dialog; nothing is removed.
        dialog.cancel();
    }
}
