package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

final class ProfileMarketConfirm implements DialogInterface.OnClickListener {
    final ActProfiles profiles;

    ProfileMarketConfirm(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
        // Opening the market is posted to the handler, so it runs after this click callback returns.
        this.profiles.handler.post(new ProfileMarketTask(this));
    }
}
