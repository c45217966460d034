package com.dalleno.CosmicPatrol;

final class ProfileDeleteTask implements Runnable {
    final ProfileDeleteConfirm clickListener;

    ProfileDeleteTask(ProfileDeleteConfirm clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Runs on the profiles handler once deletion was confirmed.
     */
    @Override
    public final void run() {
        this.clickListener.profiles.restoreBackup();
    }
}
