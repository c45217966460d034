package com.dalleno.CosmicPatrol;

import android.app.backup.RestoreObserver;
import android.util.Log;

final class ProfileCloudRestoreObserver extends RestoreObserver {
    /**
     * Reports the result of a cloud restore as a toast and then reloads the profiles.
     */
    final ActProfiles profiles;

    ProfileCloudRestoreObserver(ActProfiles profiles) {
        this.profiles = profiles;
    }

    @Override
    public final void restoreFinished(final int error) {
        // An error value of 0 is treated as success. Any other value is shown to the user as a
        // numeric code after the failure text.
        if (error == 0) {
            Log.i(ActProfiles.TAG, "Successfully restored from cloud!");
            Notifier.showToast(this.profiles, R.string.ErrPM_GglRestoreDone);
        } else {
            Log.e(ActProfiles.TAG, "Failed to restore from cloud: " + error);
            final String errorText = profiles.getResources().getString(R.string.ErrPM_GglRestoreFailure) + "\nCode: " + error;
            Notifier.showToastText(this.profiles, errorText);
        }

        // The reload is posted in both cases, so the profile list is refreshed even after a failed
        // restore.
        this.profiles.handler.post(new ProfileRestoreTask(this));
    }

}
