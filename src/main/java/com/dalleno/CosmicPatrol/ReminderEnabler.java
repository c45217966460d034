package com.dalleno.CosmicPatrol;

/**
 * Enables the demo reminder's exit button; posted with a delay after each focus gain.
 */
final class ReminderEnabler implements Runnable {
	final private ActDemoReminder reminder;

	ReminderEnabler(final ActDemoReminder activity) {
		this.reminder = activity;
	}

	@Override
	public void run() {
		reminder.exitButton.setEnabled(true);
	}
}
