package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

/**
 * Listener that exits the app from the log book
 */
final class LogBookExitListener implements DialogInterface.OnClickListener {
	final ActLogBook book;

	LogBookExitListener(final ActLogBook book) {
		this.book = book;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();

		book.uiHandler.post(new LogBookExitTask(this));
	}
}
