package com.dalleno.CosmicPatrol;

import android.view.View;

final class ProfileRefreshClick implements View.OnClickListener {
    final ActProfiles profiles;

    ProfileRefreshClick(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final View v) {
        // Any click refreshes the list; the clicked view is not inspected.
        profiles.confirmSelection();
    }
}
