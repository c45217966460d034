/*
 * On a button click, cancels the dialog, then posts a task to the book's UI handler that later
 * starts the battleboard.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

/**
 * Listener for confirmation prompts
 */
final class LogBookConfirmListener implements DialogInterface.OnClickListener {
	final ActLogBook book;

	LogBookConfirmListener(final ActLogBook book) {
		this.book = book;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();

		book.uiHandler.post(new LogBookConfirmTask(this));
	}
}
