/*
 * Dialog button handler whose only effect is cancelling the dialog; its ActProfiles field is not
 * read.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ProfileLimitedCancel implements DialogInterface.OnClickListener {
    final ActProfiles profiles;

    ProfileLimitedCancel(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
    }
}
