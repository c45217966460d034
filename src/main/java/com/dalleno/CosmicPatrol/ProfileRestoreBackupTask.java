package com.dalleno.CosmicPatrol;

final class ProfileRestoreBackupTask implements Runnable {
    final ProfileRestoreBackupConfirm clickListener;

    ProfileRestoreBackupTask(ProfileRestoreBackupConfirm clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Runs on the profiles handler once the restore was confirmed.
     */
    @Override
    public final void run() {
        this.clickListener.profiles.restoreBackup();
    }
}
