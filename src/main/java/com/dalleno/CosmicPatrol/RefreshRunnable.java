/*
 * Runnable posted by PostRefreshListener that reloads the activity's log book when the UI handler
 * runs it.
 */
package com.dalleno.CosmicPatrol;

final class RefreshRunnable implements Runnable {
    final PostRefreshListener listener;

    RefreshRunnable(PostRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.activity.reloadLogBook();
    }
}
