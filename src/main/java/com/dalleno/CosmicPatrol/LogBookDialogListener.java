package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

/**
 * Listener that cancels the dialog and posts a LogBookDialogTask
 */
final class LogBookDialogListener implements DialogInterface.OnClickListener {
	final ActLogBook book;

	LogBookDialogListener(final ActLogBook book) {
		this.book = book;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();

		book.uiHandler.post(new LogBookDialogTask(this));
	}
}
