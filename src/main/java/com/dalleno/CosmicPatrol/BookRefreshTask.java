/*
 * Runnable that calls the log book's static refresh whenever it is run.
 */
package com.dalleno.CosmicPatrol;

final class BookRefreshTask implements Runnable {
	private final ActLogBook book;

	BookRefreshTask(ActLogBook book) {
		this.book = book;
	}

	@Override
	public final void run() {
		ActLogBook.refreshBook();
	}
}
