/*
 * Runnable that reloads the log book's table when run, so a handler can post it.
 */
package com.dalleno.CosmicPatrol;

/**
 * Runnable to reload a logbook
 */
final class LogBookReloadTask implements Runnable {
	final private ActLogBook book;

	LogBookReloadTask(final ActLogBook book) {
		this.book = book;
	}

	@Override
	public void run() {
		book.reloadTable();
	}
}
