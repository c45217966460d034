/*
 * Opens dialog 3 on click, but only while a profile is selected, that is, while selectedId is not
 * -1.
 */
package com.dalleno.CosmicPatrol;

import android.view.View;

final class ProfileDeleteClick implements View.OnClickListener {
    final ActProfiles profiles;

    ProfileDeleteClick(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final View v) {
        if (this.profiles.selectedId != -1) {
            this.profiles.showDialog(3);
        }
    }
}
