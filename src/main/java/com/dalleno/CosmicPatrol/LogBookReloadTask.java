package com.dalleno.CosmicPatrol;

/**
 * Runnable to reload a logbook
 */
final class LogBookReloadTask implements Runnable {
	final private ActLogBook book;

	LogBookReloadTask(final ActLogBook listener) {
		this.book = listener;
	}

	@Override
	public void run() {
		book.reloadTable();
	}
}
