/*
 * Closes the dialog on a button click and does nothing else; the constructor only stores the log
 * book it receives.
 */
package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

/**
 * Listener for dismissing queries
 */
final class LogBookDismissListener implements DialogInterface.OnClickListener {
	@SuppressWarnings("unused")
	final private ActLogBook book;

	LogBookDismissListener(final ActLogBook book) {
		this.book = book;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
