package com.dalleno.CosmicPatrol;

import android.view.View;

final class ProfileUseClick implements View.OnClickListener {
    final ActProfiles profiles;

    ProfileUseClick(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final View v) {
        // Any click confirms the selection; the clicked view is not inspected.
        profiles.confirmSelection();
    }
}
