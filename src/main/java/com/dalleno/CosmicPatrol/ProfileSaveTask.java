package com.dalleno.CosmicPatrol;

final class ProfileSaveTask implements Runnable {
    final ProfileSaveConfirm clickListener;

    ProfileSaveTask(ProfileSaveConfirm clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Runs on the profiles handler once saving was confirmed.
     */
    @Override
    public final void run() {
        this.clickListener.profiles.openMarket();
    }
}
