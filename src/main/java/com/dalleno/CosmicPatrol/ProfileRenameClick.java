/*
 * Opens dialog 2 on click, but only while a profile is selected, that is, while selectedId is not
 * -1.
 */
package com.dalleno.CosmicPatrol;

import android.view.View;

final class ProfileRenameClick implements View.OnClickListener {
    final ActProfiles profiles;

    ProfileRenameClick(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final View v) {
        if (this.profiles.selectedId != -1) {
            this.profiles.showDialog(2);
        }
    }
}
