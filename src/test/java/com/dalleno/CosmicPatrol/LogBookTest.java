/*
 * Starts the log book under Robolectric, where its connection check fails and shows the
 * ErrPitLiz_NotConnected refusal with the game panel hidden. The tests press each of the refusal's
 * three buttons: retry checks again a second later, exit opens the more-apps screen and finishes,
 * and cancel clears the error while keeping the panel hidden. A last test skips the check with
 * showNewGameUi and follows the panel into help and into the demo reminder, whose exit button
 * unlocks only after the window gains focus and a delay passes.
 */
package com.dalleno.CosmicPatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LogBookTest {
	private ActLogBook book;

	@Before
	public void start() {
		book = Robolectric.buildActivity(ActLogBook.class).setup().get();
		// The refusal dialog appears only after the looper runs the tasks that start posted.
		ShadowLooper.idleMainLooper();
	}

	private AlertDialog refusal() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Every test begins with this exact message showing, so the check runs before any button
		// is pressed.
		assertEquals(book.getString(R.string.ErrPitLiz_NotConnected), shadowOf(dialog).getMessage());
		return dialog;
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs what the click posted, so the effects can be checked right after.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startShowsTheRefusalAndNoGamePanel() {
		refusal();
		assertEquals(View.GONE, book.findViewById(R.id.LB_gamePanel).getVisibility());
		assertEquals(View.VISIBLE, book.findViewById(R.id.ownads).getVisibility());
		assertEquals(View.INVISIBLE, book.findViewById(R.id.adMob).getVisibility());
	}

	@Test
	public void retryChecksAgainAfterASecond() {
		AlertDialog first = refusal();
		click(first, DialogInterface.BUTTON_POSITIVE);
		assertFalse(first.isShowing());
		// Right after retry no new dialog exists yet: the latest is still the closed one.
		assertEquals(first, ShadowAlertDialog.getLatestDialog());
		// After one second the check has run again and shows a new refusal, and the panel is still
		// hidden.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNotSame(first, refusal());
		assertEquals(View.GONE, book.findViewById(R.id.LB_gamePanel).getVisibility());
	}

	@Test
	public void exitShowsTheMoreAppsWallAndFinishes() {
		click(refusal(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(ActMoreapps.class.getName(),
				shadowOf(book).getNextStartedActivity().getComponent().getClassName());
		assertTrue(book.isFinishing());
	}

	@Test
	public void cancelClearsTheErrorAndKeepsThePanelHidden() {
		click(refusal(), DialogInterface.BUTTON_NEUTRAL);
		assertNull(book.errorDetail);
		assertEquals(View.GONE, book.findViewById(R.id.LB_gamePanel).getVisibility());
	}

	@Test
	public void behindTheCheckThePanelOpensHelpAndTheDemoReminder() {
		book.showNewGameUi();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, book.findViewById(R.id.LB_gamePanel).getVisibility());

		book.findViewById(R.id.LB_help).performClick();
		Intent help = shadowOf(book).getNextStartedActivity();
		assertEquals(ActHelp.class.getName(), help.getComponent().getClassName());
		// The default of true makes this pass only if the extra was put as false.
		assertFalse(help.getBooleanExtra("na", true));
		Robolectric.buildActivity(ActHelp.class, help).setup();

		book.findViewById(R.id.LB_buy).performClick();
		ShadowLooper.idleMainLooper();
		Intent demo = shadowOf(book).getNextStartedActivity();
		assertEquals(ActDemoReminder.class.getName(), demo.getComponent().getClassName());
		ActivityController<ActDemoReminder> controller = Robolectric.buildActivity(ActDemoReminder.class, demo).setup();
		ActDemoReminder reminder = controller.get();
		assertTrue(reminder.exitButton.isShown());
		// The exit button is shown but stays disabled until the window gains focus and the delayed
		// enabler runs.
		assertFalse(reminder.exitButton.isEnabled());
		controller.windowFocusChanged(true);
		// 500 ms of looper time is enough for the delay posted on focus gain.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue(reminder.exitButton.isEnabled());
		reminder.exitButton.performClick();
		assertTrue(reminder.isFinishing());
	}
}
