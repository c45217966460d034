/*
 * A Runnable that calls showIdurReminder on the given ActLogBook when run.
 */
package com.dalleno.CosmicPatrol;

final class LogBookIdurReminderTask implements Runnable {
    final ActLogBook book;

    LogBookIdurReminderTask(ActLogBook book) {
        this.book = book;
    }

    @Override
    public final void run() {
        book.showIdurReminder();
    }
}
