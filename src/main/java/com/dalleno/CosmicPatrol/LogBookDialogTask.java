/*
 * When run, starts a new game through the log book held by the listener that created this task.
 */
package com.dalleno.CosmicPatrol;

/**
 * Runnable to handle a confirmed dialog
 */
final class LogBookDialogTask implements Runnable {
	final private LogBookDialogListener listen;

	LogBookDialogTask(final LogBookDialogListener listener) {
		this.listen = listener;
	}

	@Override
	public void run() {
		listen.book.startNewGame();
	}
}
