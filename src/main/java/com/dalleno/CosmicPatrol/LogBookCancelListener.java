package com.dalleno.CosmicPatrol;

import android.content.DialogInterface;

/**
 * Listener that cancels a dialog and clears the stored error detail
 */
final class LogBookCancelListener implements DialogInterface.OnClickListener {
	final private ActLogBook book;

	LogBookCancelListener(final ActLogBook listener) {
		this.book = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();

		// Reset error text
		book.errorDetail = null;
	}
}
