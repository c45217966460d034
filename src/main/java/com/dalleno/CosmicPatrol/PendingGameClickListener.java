/*
 * Click handler that shows dialog 4 when the app is not active; otherwise it looks for the current
 * profile's pending-game file, showing dialog 2 when it exists and asking the activity to check
 * for a pending game when it does not.
 */
package com.dalleno.CosmicPatrol;

import android.view.View;

final class PendingGameClickListener implements View.OnClickListener {
    final ActLogBook activity;

    PendingGameClickListener(ActLogBook activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (!activity.app.isActive()) {
            activity.showDialog(4);
        } else {
            // The file name is the fPendingGame string resource followed by the profile id, so
            // each profile has its own file.
            String pendingFile = activity.getResources().getString(R.string.fPendingGame) + activity.app.getProfile().profileId;
            if (!Notifier.hasFile(activity.appContext, pendingFile))
                activity.checkPendingGame();
            else
                activity.showDialog(2);
        }
    }
}
