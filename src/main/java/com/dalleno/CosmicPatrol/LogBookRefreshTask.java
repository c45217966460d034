package com.dalleno.CosmicPatrol;

final class LogBookRefreshTask implements Runnable {
    final ActLogBook book;

    LogBookRefreshTask(ActLogBook book) {
        this.book = book;
    }

    @Override
    public final void run() {
        // Runs later on a handler and only calls showIdurReminder.
        book.showIdurReminder();
    }
}
