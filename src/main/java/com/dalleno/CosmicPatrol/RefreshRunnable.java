package com.dalleno.CosmicPatrol;

final class RefreshRunnable implements Runnable {
    final PostRefreshListener listener;

    RefreshRunnable(PostRefreshListener postrefreshlistener) {
        listener = postrefreshlistener;
    }

    @Override
    public final void run() {
        listener.activity.reloadLogBook();
    }
}
