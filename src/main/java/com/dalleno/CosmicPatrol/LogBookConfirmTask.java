package com.dalleno.CosmicPatrol;

/**
 * Runnable to start the battleboard (called for confirmed prompts)
 */
final class LogBookConfirmTask implements Runnable {
	final private LogBookConfirmListener listen;

	LogBookConfirmTask(final LogBookConfirmListener listener) {
		this.listen = listener;
	}

	@Override
	public void run() {
		listen.book.startBattleBoard();
	}
}
