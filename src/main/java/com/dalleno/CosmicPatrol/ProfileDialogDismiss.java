/*
 * Dialog button handler that just cancels its dialog. The stored ActProfiles reference goes
 * unused.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ProfileDialogDismiss implements DialogInterface.OnClickListener {
    final ActProfiles profiles;

    ProfileDialogDismiss(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
    }
}
