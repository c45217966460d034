/*
 * Robolectric tests that drive the main log-book screen through its game-panel buttons into the
 * profiles and settings screens, work their dialogs, toasts and menus, and check what the main
 * screen then shows. Each test follows one order: open clicks a button and builds the started
 * screen, the test acts on it, and back closes it and hands its result to the main screen. The
 * fields book and started carry that state between the helpers. The shared application holds the
 * current profile, and tests replace it to act as a fresh start.
 */
package com.dalleno.CosmicPatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The profiles and settings screens as the main screen's game panel starts them. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
	/** ActProfiles' rename field (its nickFieldId). */
	private static final int renameField = 0x70088002;
	/**
	 * The shared application object; it holds the current profile, which tests reset with
	 * setProfile to act as a new start.
	 */
	private final TheApplication app = (TheApplication) RuntimeEnvironment.getApplication();
	private ActLogBook book;
	/**
	 * Set by open and read by back, so the result is delivered against the request that started
	 * the screen; opening another screen before back replaces it.
	 */
	private Intent started;

	@Before
	public void start() {
		// The backup file goes to the external storage and carries the device id.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		// Started only after storage and device id are set, so the main screen sees them from its
		// first lifecycle call.
		book = startBook();
	}

	/**
	 * setup() takes the activity through create, start and resume; showNewGameUi is then called
	 * directly, and idling the main looper runs whatever it posted before any assertion.
	 */
	private ActLogBook startBook() {
		ActLogBook b = Robolectric.buildActivity(ActLogBook.class).setup().get();
		// The licence stand-in always refuses: the test begins behind the check.
		b.showNewGameUi();
		ShadowLooper.idleMainLooper();
		return b;
	}

	/**
	 * Reads the profile name label; with no profile yet it is the empty string, as the first test
	 * checks.
	 */
	private String shownName() {
		return ((TextView) book.findViewById(R.id.LB_profileName)).getText().toString();
	}

	/** Clicks a game-panel button and opens the screen it starts. */
	private <T extends Activity> ActivityController<T> open(int button, Class<T> screen) {
		book.findViewById(button).performClick();
		started = shadowOf(book).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(screen, started).setup().windowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		return c;
	}

	/** The screen has finished: the system ends it and hands its result to the main screen. */
	private void back(ActivityController<? extends Activity> c) {
		// Precondition: the screen must already have called finish, otherwise the assertion fails;
		// its lifecycle is then run down and its result code and intent go to the main screen's
		// result handler.
		Activity a = c.get();
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		shadowOf(book).receiveResult(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Fails unless the latest dialog is still showing, so a dialog that was already dismissed is
	 * never acted on by mistake.
	 */
	private AlertDialog dialog() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	/**
	 * Presses the positive button and lets the looper run its handler and anything it posts.
	 */
	private void press(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Types a nickname into the open create or rename dialog and confirms it. */
	private void nick(int field, String name) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(field)).setText(name);
		press(d);
	}

	/**
	 * Compares the latest toast with the resource text, so only the last toast counts.
	 */
	private void assertToast(int message) {
		assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Precondition: no profile exists yet, so the profiles screen opens straight into the create
	 * dialog.
	 */
	private void createProfile(String name) {
		// An empty list asks for a new profile at once.
		ActivityController<ActProfiles> c = open(R.id.LB_profiles, ActProfiles.class);
		nick(R.id.NP_nickname, name);
		back(c);
		assertEquals(name, shownName());
	}

	/**
	 * One profile goes through its whole life, and the label on the main screen is checked after
	 * each screen returns.
	 */
	@Test
	public void createRenameUseAndDeleteAProfile() {
		assertEquals("", shownName());
		createProfile("Ace");

		ActivityController<ActProfiles> c = open(R.id.LB_profiles, ActProfiles.class);
		ActProfiles profiles = c.get();
		TableLayout list = profiles.findViewById(R.id.PM_profileList);
		// One profile gives exactly one table row.
		assertEquals(1, list.getChildCount());
		profiles.findViewById(R.id.bPM_rename).performClick();
		assertEquals("Ace", ((EditText) dialog().findViewById(renameField)).getText().toString());
		// The toast count is noted so that renaming to the same name can be shown to add no toast.
		int toasts = ShadowToast.shownToastCount();
		nick(renameField, "Ace"); // the unchanged name is kept, with no error
		assertEquals(toasts, ShadowToast.shownToastCount());
		profiles.findViewById(R.id.bPM_rename).performClick();
		nick(renameField, "Bob");
		// The first cell of the first row shows the new name without the screen being reopened.
		assertEquals("Bob", ((TextView) ((TableRow) list.getChildAt(0)).getChildAt(0)).getText().toString());
		profiles.findViewById(R.id.bPM_use).performClick();
		back(c);
		assertEquals("Bob", shownName());

		c = open(R.id.LB_profiles, ActProfiles.class);
		profiles = c.get();
		// Deleting asks for confirmation; pressing its positive button removes both the row and
		// the "profile0" preference.
		profiles.findViewById(R.id.bPM_del).performClick();
		press(dialog());
		assertEquals(0, ((TableLayout) profiles.findViewById(R.id.PM_profileList)).getChildCount());
		assertFalse(profiles.getSharedPreferences(BattleConstants.shortSetKey, 0).contains("profile0"));
		// The emptied list asks for a new profile; an empty nickname is refused and, the window
		// focused again, the deleted profile stays gone and the list asks again.
		nick(R.id.NP_nickname, "");
		assertToast(R.string.ErrPM_ProfileNameTooShort);
		assertFalse(profiles.isFinishing());
		// Losing and regaining focus makes the screen check its list again; it is still empty, so
		// the create dialog returns.
		c.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(0, ((TableLayout) profiles.findViewById(R.id.PM_profileList)).getChildCount());
		nick(R.id.NP_nickname, "Cid");
		back(c);
		assertEquals("Cid", shownName());
	}

	/**
	 * With one profile the free version refuses another and offers the other version.
	 */
	@Test
	public void theFreeVersionKeepsOneProfileAndOffersTheExVersion() {
		createProfile("Ace");
		ActProfiles profiles = open(R.id.LB_profiles, ActProfiles.class).get();
		// The extra defaults to true here, so a missing "na" extra would fail the check just as a
		// true one would.
		assertFalse(profiles.getIntent().getBooleanExtra("na", true));
		profiles.findViewById(R.id.bPM_create).performClick();
		AlertDialog limited = dialog();
		// The limit dialog's positive button is labelled with the adfree text; pressing it starts
		// a store search view intent.
		assertEquals(app.getString(R.string.adfree), limited.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(limited);
		Intent market = shadowOf(profiles).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pname:com.dalleno.CosmicPatrolEx", market.getDataString());
	}

	/**
	 * A backup made while the profile is "Ace" brings the name back after the profile is renamed.
	 */
	@Test
	public void aBackupRestoresTheProfiles() {
		createProfile("Ace");
		ActivityController<ActProfiles> c = open(R.id.LB_profiles, ActProfiles.class);
		ActProfiles profiles = c.get();
		// without a device id there is no backup
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(null);
		shadowOf(profiles).clickMenuItem(profiles.menuBackup);
		assertToast(R.string.failed);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		// a settings file of some three kilobytes
		profiles.getSharedPreferences(BattleConstants.shortSetKey, 0).edit().putString("note", "x".repeat(3000)).commit();
		shadowOf(profiles).clickMenuItem(profiles.menuBackup);
		assertToast(R.string.done);
		profiles.findViewById(R.id.bPM_rename).performClick();
		nick(renameField, "Bobby");
		profiles.findViewById(R.id.bPM_use).performClick();
		back(c);
		assertEquals("Bobby", shownName());

		c = open(R.id.LB_profiles, ActProfiles.class);
		profiles = c.get();
		// Restoring shows a warning; continuing finishes the screen, and the main screen then
		// shows the restored name.
		shadowOf(profiles).clickMenuItem(profiles.menuRestore);
		// The warning's continue.
		press(dialog());
		back(c);
		assertEquals("Ace", shownName());
	}

	/**
	 * The cloud menu items mark backup data as changed and leave a local backup file; the restore
	 * observer is then driven by hand.
	 */
	@Test
	public void theCloudBackupIsAskedForAndARestoreReloadsTheList() {
		createProfile("Ace");
		ActProfiles profiles = open(R.id.LB_profiles, ActProfiles.class).get();
		shadowOf(profiles).clickMenuItem(profiles.menuCloudBackup);
		assertTrue(shadowOf(new BackupManager(profiles)).isDataChanged());
		shadowOf(profiles).clickMenuItem(profiles.menuCloudRestore);
		// Asking for a cloud restore writes the pregame backup file under the Backup folder of
		// external storage first.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Backup/" + BattleConstants.pregameBackupFileName).exists());
		// Since Android 9 the system answers no app's restore request: the test calls the observer as it would.
		profiles.getSharedPreferences(BattleConstants.shortSetKey, 0).edit().remove("profile0").commit();
		app.setProfile(new PlayerProfile());
		new ProfileCloudRestoreObserver(profiles).restoreFinished(0);
		ShadowLooper.idleMainLooper();
		assertToast(R.string.ErrPM_GglRestoreDone);
		assertEquals(0, ((TableLayout) profiles.findViewById(R.id.PM_profileList)).getChildCount());
	}

	/**
	 * The effects checkbox starts checked; one click turns it off, and a back key down-up pair
	 * closes the settings screen.
	 */
	@Test
	public void aSettingsToggleSurvivesARestart() {
		createProfile("Ace");
		ActivityController<ActSettingsMenu> c = open(R.id.LB_settings, ActSettingsMenu.class);
		CheckBox effects = c.get().findViewById(R.id.cfg_sfxChecker);
		assertTrue(effects.isChecked());
		effects.performClick();
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		back(c);

		// A new start holds nothing in memory: the main screen loads the last used profile.
		app.setProfile(new PlayerProfile());
		book = startBook();
		assertEquals("Ace", shownName());
		c = open(R.id.LB_settings, ActSettingsMenu.class);
		// After the restart only the effects setting is off; the sound setting keeps its checked
		// default.
		assertFalse(((CheckBox) c.get().findViewById(R.id.cfg_sfxChecker)).isChecked());
		assertTrue(((CheckBox) c.get().findViewById(R.id.cfg_soundChecker)).isChecked());
	}

	/**
	 * Each row holds a settings button id, the expected intent action and its data string.
	 */
	@Test
	public void eachSettingsActionStartsItsIntent() {
		createProfile("Ace");
		Object[][] actions = {
			{R.id.cfg_doUpgradeGame, Intent.ACTION_VIEW, "market://details?id=com.dalleno.CosmicPatrolEx"},
			{R.id.cfg_doEmail, Intent.ACTION_SENDTO, "mailto:"},
			{R.id.cfg_doRateGame, Intent.ACTION_VIEW, "market://details?id=com.dalleno.CosmicPatrol"},
			{R.id.cfg_doVisitMarket, Intent.ACTION_VIEW, "market://search?q=pname:com.dalleno.CosmicPatrol"},
			{R.id.cfg_doReport, Intent.ACTION_VIEW, "market://search?q=pname:com.dalleno.CosmicPatrol"},
		};
		for (Object[] action : actions) {
			// A new settings screen is opened for every row, because each click finishes the
			// screen; open has already taken the settings intent off the started list, so the next
			// one read is the action's.
			ActivityController<ActSettingsMenu> c = open(R.id.LB_settings, ActSettingsMenu.class);
			c.get().findViewById((Integer) action[0]).performClick();
			back(c);
			Intent intent = shadowOf(book).getNextStartedActivity();
			assertEquals(action[1], intent.getAction());
			assertEquals(action[2], intent.getDataString());
		}
	}
}
