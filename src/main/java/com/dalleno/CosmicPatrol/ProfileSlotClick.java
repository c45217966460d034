/*
 * Finds which of the six profile rows was clicked by comparing identity with the clicked view, and
 * selects it.
 */
package com.dalleno.CosmicPatrol;

import android.view.View;

final class ProfileSlotClick implements View.OnClickListener {
    final ActProfiles profiles;

    ProfileSlotClick(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final View v) {
        // A view that is not among the six rows matches nothing and leaves the selection
        // unchanged.
        for (int i = 0; i < 6; i++) {
            if (this.profiles.rows[i] == v) {
                profiles.selectRow(i);
                break;
            }
        }
    }
}
