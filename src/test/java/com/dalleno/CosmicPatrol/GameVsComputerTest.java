/*
 * Plays games against the computer through the real activities under Robolectric, with the main
 * looper paused so each step runs only when idle advances its clock. The setup method gives the
 * application an active profile and opens the log book's game panel. setUp walks the panel, the
 * setup screen and its settings dialog, places ships at random and returns the battle intent that
 * the log book starts. fire taps the opponent's board until the game ends or a shot budget runs
 * out. The tests check the results dialogs, the stored record, resuming a battle left midway, an
 * opponent given an unreadable board, and the prompt shown when no profile is loaded.
 */
package com.dalleno.CosmicPatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dalleno.board.Point2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** A game against the computer through the real screens, started from the main screen's panel. */
@RunWith(RobolectricTestRunner.class)
public class GameVsComputerTest {
	private TheApplication app;
	private ActLogBook book;

	@Before
	public void panel() {
		app = (TheApplication) RuntimeEnvironment.getApplication();
		PlayerProfile p = new PlayerProfile(app.getRandom());
		// An id of 0 makes isActive true, since it tests profileId >= 0, and it is also the number
		// appended to the pending-game file name.
		p.profileId = 0;
		p.name = "Tester";
		app.setProfile(p);
		book = Robolectric.buildActivity(ActLogBook.class).setup().get();
		// Opens the game panel directly, so the tests do not depend on the connection check that
		// otherwise hides it.
		book.showNewGameUi();
		idle(10);
	}

	private static void idle(int ms) {
		// Advances the paused main looper's clock by ms and runs every task due by then, including
		// delayed posts such as the computer's turn.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** New game from the panel (hex and dynamic with "na"): settings OK, random ships, start; returns the battle's intent. */
	private IntentForResult setUp(boolean hex) {
		book.findViewById(R.id.LB_newGame).performClick();
		IntentForResult setupIntent = shadowOf(book).getNextStartedActivityForResult();
		assertEquals(ActLogBook.REQ_SETUP, setupIntent.requestCode);
		// Without this extra the setup screen refuses the comb and dynamic choices with the
		// not_in_lite toast, so the board stays square and the mode unchanged; with it both are
		// taken, as the asserts below check.
		if (hex) setupIntent.intent.putExtra("na", true);
		ActivityController<ActSetupBoard> c = Robolectric.buildActivity(ActSetupBoard.class, setupIntent.intent).setup();
		// The settings dialog is fetched only after focus is given and the looper has idled.
		c.windowFocusChanged(true);
		idle(10);
		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		settings.findViewById(R.id.cfg_btn_comb).performClick();
		settings.findViewById(R.id.cfg_btn_dynamic).performClick();
		if (!hex) assertEquals(book.getString(R.string.not_in_lite), ShadowToast.getTextOfLatestToast());
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals(hex, app.getProfile().settings.isBoardSeven());
		assertEquals(hex, app.getProfile().settings.isModeOne()); // the computer's ships may jump
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ActSetupBoard setup = c.get();
		setup.findViewById(R.id.bCtrlRnd).performClick();
		setup.findViewById(R.id.bCtrlStart).performClick();
		assertTrue(setup.isFinishing());
		// Hands the setup screen's result intent to the log book as if the setup had returned, and
		// that result is what makes the log book start the battle.
		shadowOf(book).receiveResult(setupIntent.intent, Activity.RESULT_OK, shadowOf(setup).getResultIntent());
		idle(10);
		IntentForResult battle = shadowOf(book).getNextStartedActivityForResult();
		assertEquals(ActLogBook.REQ_BATTLE, battle.requestCode);
		// A fresh game carries its board as a dump in the intent, whereas the resumed game below
		// has no dump at all.
		assertNotNull(battle.intent.getStringExtra("BoardDump"));
		return battle;
	}

	/** Taps the opponent's board on its next free cell whenever it is the player's turn; bounded. */
	private void fire(ActBattleBoard battle, int maxShots) {
		BoardView op = (BoardView) battle.findViewById(R.id.vBattleScreen_OpBoard);
		Point2 cell = new Point2(), at = new Point2();
		// The 4000-round cap ends the loop even if the battle never finishes, and maxShots counts
		// only taps that really added a shot.
		for (int round = 0; round < 4000 && !battle.isFinishing() && maxShots > 0; round++) {
			// A visible opponent board in mode 2 is taken as the player's turn; otherwise the
			// round only lets time pass for the computer.
			if (op.getVisibility() == View.VISIBLE && op.getMode() == 2) {
				for (int i = 0; i < op.board.cells.length; i++) {
					op.board.fillPosition(i, cell);
					// isInside skips the hex board's missing cells, and isShootable(false) skips
					// cells already shot or marked beside a sunk ship.
					if (op.board.isInside(cell) && op.board.cells[i].isShootable(false)) {
						// The shot count is taken before the tap, so a tap that only aims is not
						// counted unless the Fire button then adds the shot.
						int shots = op.board.shotIndices.size();
						// Converts the cell to view coordinates, because the touch events below
						// must land on pixels, not cells.
						op.toBoardPoint(cell, at);
						long t = SystemClock.uptimeMillis();
						// A down and an up at the same time and point make one tap.
						op.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.getX(), at.getY(), 0));
						op.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at.getX(), at.getY(), 0));
						View fireButton = battle.findViewById(R.id.bFire);
						// When the tap only aimed, the visible Fire button takes the shot.
						if (fireButton.getVisibility() == View.VISIBLE) fireButton.performClick();
						if (op.board.shotIndices.size() > shots) maxShots--;
						// One shot per round; the idle below then lets the computer answer before
						// the next tap.
						break;
					}
				}
			}
			idle(1300); // the computer's shot comes 1.2 s after its turn begins
			try { Thread.sleep(25); } catch (InterruptedException e) { } // hit animations run in real time
		}
	}

	private void playToTheEnd(boolean hex) {
		// on the hex board one-touch shooting is off: a tap aims, the Fire button shoots
		app.getProfile().animationsEnabled = !hex;
		app.getProfile().points = 999;
		IntentForResult intent = setUp(hex);
		ActBattleBoard battle = Robolectric.buildActivity(ActBattleBoard.class, intent.intent).setup().windowFocusChanged(true).get();
		// 1000 shots is far more than any board needs, so the game ends by sinking a fleet, and
		// the 6 s idle lets the end sequence finish.
		fire(battle, 1000);
		idle(6000);
		assertTrue(battle.isFinishing());
		// One game's stats have been merged into the shared results before the log book gets the
		// battle's result.
		assertEquals(1, app.getStats().mergeCount);
		shadowOf(book).receiveResult(intent.intent, Activity.RESULT_OK, null);
		idle(10);
		// The first dialog after the result is the rank one, checked before the game results.
		Dialog results = ShadowDialog.getLatestDialog();
		// 999 points before the game: any points promote to the first rank, shown first
		assertEquals(1, app.getProfile().rank);
		assertEquals(book.getString(R.string.rank_1), ((TextView) results.findViewById(R.id.fGR_rank)).getText().toString());
		assertEquals(R.drawable.pog_1, shadowOf(((ImageView) results.findViewById(R.id.fGR_pog)).getDrawable()).getCreatedFromResId());
		((AlertDialog) results).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		results = ShadowDialog.getLatestDialog();
		assertTrue(results.isShowing());
		// The outcome is read from the dialog, so the test passes whether the computer or the
		// player won.
		boolean won = results.findViewById(R.id.fGR_won).getVisibility() == View.VISIBLE;
		assertEquals(won ? 1 : 0, app.getProfile().wonCount);
		assertEquals(1, app.getProfile().gamesPlayed);
		assertTrue(app.getProfile().points > 999);
		((AlertDialog) results).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		// Closing the last results dialog takes the merged game back out, leaving the count at 0.
		assertEquals(0, app.getStats().mergeCount);
	}

	@Test
	public void aWholeGameOnASquareBoardEndsWithItsResults() {
		playToTheEnd(false);
		// the log book shows the record, as stored in the preferences
		PlayerProfile stored = new PlayerProfile(app.getRandom());
		// Slot 0 matches the profile id set up for the test.
		assertTrue(stored.load(book.getSharedPreferences(BattleConstants.shortSetKey, 0), 0));
		assertEquals(1, stored.gamesPlayed);
		assertEquals(app.getProfile().points, stored.points);
		TableLayout table = (TableLayout) book.findViewById(R.id.LB_table);
		assertEquals("Tester", ((TextView) book.findViewById(R.id.LB_profileName)).getText().toString());
		// Column 1 of table rows 1 and 3 holds the games played and the points.
		assertEquals("1", ((TextView) ((android.view.ViewGroup) table.getChildAt(1)).getChildAt(1)).getText().toString());
		assertEquals(String.valueOf(stored.points),
				((TextView) ((android.view.ViewGroup) table.getChildAt(3)).getChildAt(1)).getText().toString());
	}

	@Test
	public void aWholeGameOnAHexBoard() {
		playToTheEnd(true);
	}

	@Test
	public void aBattleLeftMidwayResumesFromThePanel() {
		IntentForResult intent = setUp(false);
		ActivityController<ActBattleBoard> c = Robolectric.buildActivity(ActBattleBoard.class, intent.intent).setup().windowFocusChanged(true);
		fire(c.get(), 5);
		Board own = ((BoardView) c.get().findViewById(R.id.vBattleScreen_OwnBoard)).board;
		Board op = ((BoardView) c.get().findViewById(R.id.vBattleScreen_OpBoard)).board;
		String ownDump = own.encodeBoard(), opDump = op.encodeBoard();
		// Tearing the battle down midway is what sets battleInterrupted and leaves the
		// pending-game file behind.
		c.pause().stop().destroy();
		idle(10);
		assertTrue(app.battleInterrupted);
		// The file name is the resource string followed by the profile id, here 0.
		String file = book.getString(R.string.fPendingGame) + "0";
		assertTrue(Notifier.hasFile(book, file));

		book.findViewById(R.id.LB_continue).performClick();
		idle(10);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		IntentForResult resume = shadowOf(book).getNextStartedActivityForResult();
		// The resumed battle gets no board dump in its intent; its boards come back from the saved
		// game, as the dump comparisons below show.
		assertNull(resume.intent.getStringExtra("BoardDump"));
		ActBattleBoard again = Robolectric.buildActivity(ActBattleBoard.class, resume.intent).setup().windowFocusChanged(true).get();
		fire(again, 1);
		idle(3000);
		// One more exchange of shots, and 3 s of the computer's play, must not end the resumed
		// game.
		assertFalse(again.isFinishing());
		View ownView = again.findViewById(R.id.vBattleScreen_OwnBoard);
		int shown = ownView.getVisibility();
		// The radar button toggles whether the own board is shown.
		again.findViewById(R.id.bRadar).performClick();
		assertNotEquals(shown, ownView.getVisibility());
		// both fleets and every shot come back, and the battle goes on from there
		assertResumed(ownDump, ((BoardView) again.findViewById(R.id.vBattleScreen_OwnBoard)).board.encodeBoard());
		String opAfter = ((BoardView) again.findViewById(R.id.vBattleScreen_OpBoard)).board.encodeBoard();
		assertResumed(opDump, opAfter);
		// A longer dump means the extra shot was appended after the restored ones.
		assertTrue(opAfter.length() > opDump.length());
	}

	@Test
	public void anUnreadableDumpOfItsOwnBoardStopsTheComputer() {
		// resuming, the computer takes its own board from the player's side
		AiOpponent ai = new AiOpponent(app, app.getProfile().settings);
		ai.setHandler(new Handler(Looper.getMainLooper()));
		ai.setRouter(app.getEventSource());
		// The dump is queued as a message and parseMessage handles it at once, so the state can be
		// checked straight after.
		ai.messageQueue.offer(BattleConstants.M_MODIRECT_PUSH_DUMP, "AAAAAAAAAAAAAAAA");
		ai.parseMessage();
		assertEquals(BattleConstants.S_FATAL_ERROR, ai.state);
		ai.pause();
	}

	@Test
	public void continueOrNewGameWithoutAProfileAsksForOne() {
		// With a negative id isActive is false, which both buttons must catch before starting
		// anything.
		app.getProfile().profileId = -1;
		for (int button : new int[] {R.id.LB_continue, R.id.LB_newGame}) {
			// Dialog 4, the one whose message is checked below, is dropped each time, so the
			// second button builds and shows a fresh one instead of the one the first click left
			// behind.
			book.removeDialog(4);
			book.findViewById(button).performClick();
			idle(10);
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(ask.isShowing());
			assertEquals(book.getString(R.string.lbk_noProfile), shadowOf(ask).getMessage().toString());
			ask.dismiss();
			// Asking for a profile must not start the setup or battle screen.
			assertNull(shadowOf(book).getNextStartedActivity());
		}
	}

	/** Same header and ships (28 bytes, two letters each), the old shots first, then newer ones. */
	private static void assertResumed(String before, String after) {
		// Characters 0 to 55 are the 28-byte header and fleet, which resuming must keep unchanged.
		assertEquals(before.substring(0, 56), after.substring(0, 56));
		// The byte at characters 56 and 57 is left out of both checks; the shots from 58 on must
		// begin with the old ones.
		assertTrue(after.substring(58).startsWith(before.substring(58)));
	}
}
