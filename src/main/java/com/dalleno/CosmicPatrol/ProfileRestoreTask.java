/*
 * A Runnable posted by ProfileCloudRestoreObserver after a restore ends; it reloads profiles
 * through that observer's ActProfiles.
 */
package com.dalleno.CosmicPatrol;

final class ProfileRestoreTask implements Runnable {
    final ProfileCloudRestoreObserver observer;

    ProfileRestoreTask(ProfileCloudRestoreObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void run() {
        observer.profiles.loadProfiles();
    }
}
