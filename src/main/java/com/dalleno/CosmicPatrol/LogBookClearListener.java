package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

/**
 * Listener for clearing the logbook
 */
final class LogBookClearListener implements DialogInterface.OnClickListener {
	final ActLogBook book;

	LogBookClearListener(final ActLogBook book) {
		this.book = book;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();

		book.uiHandler.post(new LogBookClearTask(this));
	}
}
