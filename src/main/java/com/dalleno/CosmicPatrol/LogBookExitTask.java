package com.dalleno.CosmicPatrol;

/**
 * Runnable to exit the app from the log book
 */
final class LogBookExitTask implements Runnable {
	final private LogBookExitListener listen;

	LogBookExitTask(final LogBookExitListener listener) {
		this.listen = listener;
	}

	@Override
	public void run() {
		// Stop the sound and the networking
		listen.book.app.appExit();

		// Close the activity
		listen.book.finish();
	}
}
