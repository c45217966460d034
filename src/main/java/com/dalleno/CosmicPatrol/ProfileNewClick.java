package com.dalleno.CosmicPatrol;

import android.view.View;
import android.widget.Toast;

final class ProfileNewClick implements View.OnClickListener {
    final ActProfiles profiles;

    ProfileNewClick(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final View v) {
        // without unlimited profiles, a further profile first shows dialog 5
        if (!this.profiles.launchedWithNa && this.profiles.profileCount > 0) {
            // This check comes first, so without unlimited profiles the cap below is never
            // reached.
            profiles.showDialog(5);
        }

        // do we have max profiles?
        else if (this.profiles.profileCount == 6) {
            Notifier.showToastForDuration(profiles, R.string.tPM_haveMaxProfiles, Toast.LENGTH_LONG);
        } else {
            // new profile screen.
            profiles.showDialog(1);
        }
    }
}
