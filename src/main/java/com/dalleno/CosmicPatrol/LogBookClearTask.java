package com.dalleno.CosmicPatrol;

/**
 * Runnable to clear the logbook
 */
final class LogBookClearTask implements Runnable {
	final private LogBookClearListener listen;

	LogBookClearTask(final LogBookClearListener listener) {
		this.listen = listener;
	}

	@Override
	public void run() {
		// Clear the stored book
		listen.book.app.appExit();

		// Close the activity
		listen.book.finish();
	}
}
