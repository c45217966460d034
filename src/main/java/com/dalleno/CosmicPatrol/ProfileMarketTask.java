package com.dalleno.CosmicPatrol;

final class ProfileMarketTask implements Runnable {
    final ProfileMarketConfirm clickListener;

    ProfileMarketTask(ProfileMarketConfirm clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Runs on the profiles handler once the ad-free button was pressed.
     */
    @Override
    public final void run() {
        this.clickListener.profiles.openMarket();
    }
}
