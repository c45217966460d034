/*
 * Runs the fullscreen battle screen, and does nearly all of its setup the first time the window
 * gains focus. It plays against an AiOpponent when the application has no opponent profile. It
 * loads the own board from the "BoardDump" intent extra, or restores settings and both boards from
 * a private save file. It wires BattleUserLogic to the views, the application's EventSource and
 * the SoundManager. Any pause finishes the activity, and onDestroy then either saves the game to
 * that file or deletes the file.
 */
package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dalleno.board.FrameTicker;
import com.dalleno.board.SoundManager;
import com.dalleno.bridge.EventSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActBattleBoard extends Activity {
	static final String		    logTag    = ActBattleBoard.class.getSimpleName();

	private TheApplication		app	      = null;

	private BoardView			ownBoard  = null;
	private BoardView			opBoard   = null;

	private BattleCtrlView		console		= null;
	private BattleScoreboardView scoreboard = null;

	private BattleUserLogic		game	  = null;
	private AiOpponent			aiPlayer  = null;
	/**
	 * True when app.getOpProfile() is null; it picks the save file prefix and decides whether an
	 * AiOpponent is created.
	 */
	private boolean				isVsAi	  = false;
	/**
	 * Own-board setup text from the launching intent; null means the game must come from the save
	 * file, and it is cleared after loading so a later focus gain cannot reload it.
	 */
	private String				boardDump = null;
	private String				saveFileName = null;

	private EventSource			router    = null;
	private PlayerProfile		profile   = null;

	/**
	 * Starts true so that an onResume before the first focus gain defers music instead of starting
	 * it.
	 */
	private boolean				paused	  = true;
	private boolean             resumeMusicPending = false;

	private SoundManager		soundManager = null;

	/*begin: options menu item ids*/
	private final int			menuVibrate      = Menu.FIRST;
	private final int			menuSound        = Menu.FIRST + 1;
	private final int			menuSndFx        = Menu.FIRST + 2;
	private final int			menuOneTouch     = Menu.FIRST + 3;
/*end: options menu item ids*/

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (TheApplication) getApplication();

		router = app.getEventSource();

		if (DebugFlags.verbose) {
			Log.i(logTag, "on create");
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		boardDump = getIntent().getStringExtra("BoardDump");

		setContentView(app.battleViewLayout);

		soundManager = SoundManager.getInstance();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// ui is now ready. initialize lots of stuff..
		boolean proceed = true;

		// paused tracks focus on every call, even after initialisation, because onResume reads it
		// to decide whether to start music now or later.
		paused = !hasFocus;

		if (hasFocus == false)
			return;

		if (resumeMusicPending)
		{
			resumeMusicPending = false;
			resumeMusic();
		}

		// A non-null profile marks the screen as already initialised, so later focus gains stop
		// here after handling music.
		if (profile != null)
			return;

		isVsAi = (null == app.getOpProfile());
		profile = app.getProfile();

		if (profile == null)
		{
			Log.e(logTag, "Got empty usedProfile from router: Finish BattleActivity.");
			finish();
			return;
		}

		soundManager.playAmbient(profile.sfxEnabled, R.raw.bgsound, profile.musicVolume);

		int reason = isVsAi ? R.string.fPendingGame : R.string.fPendingNetGame;
		// The mode-specific prefix resource followed by the profile id, so one profile's AI and
		// network games use separate files.
		saveFileName = getResources().getString(reason) + profile.profileId;

		// Without a setup dump the save file must exist and its settings must read back, or the
		// screen closes before any game object is built.
		if (boardDump == null)
		{
			if (Notifier.hasFile(getApplicationContext(), saveFileName) == false) {
				Toast.makeText(this, "no stored game", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// restore settings
			GameSettings restoredSettings = loadSettings(saveFileName);
			if (restoredSettings == null)
			{
				Notifier.showToastForDuration(this, R.string.Err_ReadPersistence, Toast.LENGTH_SHORT);
				finish();
				return;
			}
			// Copied into profile.settings so the AiOpponent and BattleUserLogic built below start
			// with the stored settings.
			profile.settings.copyFrom(restoredSettings);
		}

		/*begin: SETUP VIEWS*/
		if (isVsAi && aiPlayer == null) {
			aiPlayer = new AiOpponent(getApplication(), profile.settings);
			aiPlayer.setHandler(new Handler());
		}

		if (game == null) {

			// Uses the opponent profile's settings whenever isOpProfileCompatible() returns false,
			// the same rule saveGame applies when writing.
			game = new BattleUserLogic(this, app.isOpProfileCompatible() ? profile.settings : app.getOpProfile().settings);

			game.setHandler(new Handler());

			ownBoard = (BoardView) findViewById(R.id.vBattleScreen_OwnBoard);
			opBoard = (BoardView) findViewById(R.id.vBattleScreen_OpBoard);
			console = (BattleCtrlView) findViewById(R.id.consoleView);
			scoreboard = (BattleScoreboardView) findViewById(R.id.scoreboardView);

			console.setCallbacks(game);
			game.setViews(console, scoreboard, ownBoard, opBoard);
		}
		else {
			Log.w(logTag, "redundant setupViews() ?!?");

			if (console == null) {
				Log.e(logTag, "Views not bound!");
				finish();
			}
		}
		/*end: SETUP VIEWS*/

		if (game != null)
		{
			game.setRouter(router);
			// The game only gets a sound manager while musicEnabled is set; updateMusic reapplies
			// this rule after a menu toggle.
			game.setSoundManager(profile.musicEnabled ? soundManager : null);
			
			if (DebugFlags.verbose)
				Log.i(logTag, "User has got id: " + game.getConnectionId());
		}

		if (aiPlayer != null) {
			aiPlayer.setRouter(router);
			if (DebugFlags.verbose)
				Log.i(logTag, "AI has got id: " + aiPlayer.getConnectionId());
		}

		if (boardDump != null) {
			// A failed board load only clears proceed; the AI still places its fleet, and the
			// final check below closes the screen.
			proceed = game.loadOwnBoard(boardDump);
			boardDump = null;
			/*begin: play AI virtual opponent*/
			if (aiPlayer != null) {
				aiPlayer.placeFleet();
			}
			/*end: play AI virtual opponent*/
		}
		else {
			if (DebugFlags.verbose)
				Log.d(logTag, "setup string is empty; should restore from persistence!");

			if (game == null)
				throw new RuntimeException("called restore for invalid player instances");

			/*begin: game board restore*/
			if (loadGame(saveFileName) && game.trySyncBoards()) {
				if (aiPlayer != null)
					aiPlayer.requestDump();
			}
			else {
				Notifier.showToast(this, R.string.Err_ReadPersistence);
				proceed = false;
			}
			/*end: game board restore*/
		}

		if (proceed == false) {
			Notifier.showToast(this, R.string.Err_ReadPersistence);
			finish();
		}

	}

	/**
	 * Ambient restarts through app.soundManager only if it is not already playing, the profile id is
	 * non-negative and sound is on.
	 */
	private void resumeMusic()
	{
		if (app.soundManager != null && !app.soundManager.isAmbientPlaying()
				&& app.getProfile().profileId >= 0
				&& app.getProfile().sfxEnabled)
		{
			app.soundManager.playAmbient(app.getProfile().sfxEnabled, R.raw.bgsound, app.getProfile().musicVolume);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (DebugFlags.verbose)
			Log.i(logTag, "onResume");

		if (game != null)
			game.resume();

		if (aiPlayer != null)
			aiPlayer.resume();

		// Effects are loaded on every resume because onPause always releases them.
		if (soundManager != null)
			soundManager.loadEffects(this, BattleConstants.sfxIds);

		// Before the window has focus, starting music is left to onWindowFocusChanged through
		// resumeMusicPending.
		if (paused) {
			resumeMusicPending = true;
		} else {
			resumeMusic();
		}

		FrameTicker.getInstance().resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (DebugFlags.verbose)
			Log.i(logTag, "onPause");

		FrameTicker.getInstance().stop();

		if (soundManager != null) {
			// Ambient keeps playing when the activity is finishing by itself and is stopped only
			// when the pause comes from outside.
			if (!isFinishing()) {
				soundManager.stopAmbient();
			}
			soundManager.releaseEffects();
		}

		if (game != null)
			game.pause();
		if (aiPlayer != null)
			aiPlayer.pause();

		// An outside pause marks the battle as interrupted and finishes the activity, so onDestroy
		// saves a running game.
		if (!isFinishing()) {
			app.battleInterrupted = true;
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);

		if (DebugFlags.verbose)
			Log.i(logTag, "on save state");
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		if (DebugFlags.verbose)
			Log.i(logTag, "on restore state");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (DebugFlags.verbose)
			Log.i(logTag, "on destroy");

		// The game is saved only while it is running and the stats merge count is zero; otherwise
		// the file is deleted so no stale game is offered later.
		if (game != null && router != null)
		{
			if (app.getStats().mergeCount == 0 && game.isInGame()) {
				if (game != null) {
					if (!saveGame(saveFileName)) {
						Notifier.showToast(this,  R.string.Err_StorePersistence );
					}
				}
			}
			else {
				/*begin: remove stored game*/
				this.deleteFile(saveFileName);
				/*end: remove stored game*/
			}
		}
		game = null;
		aiPlayer = null;

		if (ownBoard != null)
			ownBoard.clearBoard();
		if (opBoard != null)
			opBoard.clearBoard();

		System.gc();
	}

	/**
	 * Writes the settings and both boards through a buffered stream; returns false when store
	 * fails or an I/O exception is caught.
	 */
	private boolean saveGame(String fileName) {
		boolean success = false;
		if (game != null) {
			GamePersistence p = new GamePersistence(app.getRandom());
			FileOutputStream fos;
			try {
				fos = openFileOutput(fileName, Context.MODE_PRIVATE);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				success = p.store(bos,
						  app.isOpProfileCompatible() ? profile.settings : app.getOpProfile().settings,
						  game.getOwnBoard(),
						  game.getOpBoard() );
				// Closing the buffered stream flushes its pending bytes into the file stream
				// before both close; skipping it could leave the file truncated.
				bos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Restores straight into profile.settings and the game's own boards, so partly read data may
	 * already be applied when it returns false.
	 */
	private boolean loadGame(String fileName) {
		boolean success = false;
		if (game != null) {
			GamePersistence p = new GamePersistence(app.getRandom());
			FileInputStream fis;
			try {
				fis = openFileInput(fileName);
				BufferedInputStream bis = new BufferedInputStream(fis);
				success = p.restore(bis,
						profile.settings,
						game.getOwnBoard(),
						game.getOpBoard() );
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Reads only the settings into a fresh GameSettings and returns null on any failure, so the
	 * caller can stop before changing the profile.
	 */
	private GameSettings loadSettings(String fileName) {
		GamePersistence p = new GamePersistence(app.getRandom());
		FileInputStream fis;
		GameSettings settings = null;
		try {
			fis = openFileInput(fileName);
			BufferedInputStream bis = new BufferedInputStream(fis);
			GameSettings restored = new GameSettings(app.getRandom());
			boolean restoredOk = p.restoreSettings(bis, restored);
			fis.close();
			settings = restoredOk ? restored : null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return settings;
	}

	/**
	 * sfxEnabled decides whether the ambient loop plays; musicEnabled decides whether the game
	 * gets the sound manager.
	 */
	private void updateMusic() {
		if (soundManager != null && profile != null) {
			if (profile.sfxEnabled) {
				if (soundManager.isAmbientPlaying() == false) {
					soundManager.playAmbient(true, BattleConstants.bgSoundIds[0], profile.musicVolume);
				}
			}
			else {
				if (soundManager.isAmbientPlaying()) {
					soundManager.stopAmbient();
				}
			}
			if (soundManager != null && game != null)
			{
				game.setSoundManager(profile.musicEnabled ? soundManager : null);
			}
		}
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Items are added in a different order from their ids; only the ids matter to the handlers
		// below.
		menu.add(0, menuSound, 0, R.string.menu_sound);
		menu.add(0, menuSndFx, 0, R.string.menu_sndfx);
		menu.add(0, menuVibrate, 0, R.string.menu_vibrate);
		menu.add(0, menuOneTouch, 0, R.string.menu_oneTouchShoot);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean success = false;
		// Returning false while profile is null keeps the menu from showing before initialisation,
		// which the unchecked profile access in onOptionsItemSelected relies on.
		if (super.onPrepareOptionsMenu(menu) && profile != null)
		{
			menu.findItem(menuVibrate).setIcon(profile.hintsEnabled ? android.R.drawable.button_onoff_indicator_on : android.R.drawable.button_onoff_indicator_off);
			menu.findItem(menuSound).setIcon(profile.sfxEnabled ? android.R.drawable.button_onoff_indicator_on : android.R.drawable.button_onoff_indicator_off);
			menu.findItem(menuSndFx).setIcon(profile.musicEnabled ? android.R.drawable.button_onoff_indicator_on : android.R.drawable.button_onoff_indicator_off);
			menu.findItem(menuOneTouch).setIcon(profile.animationsEnabled ? android.R.drawable.button_onoff_indicator_on : android.R.drawable.button_onoff_indicator_off);
			success = true;
		}
		return success;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		switch (item.getItemId()) {
		case menuSound:
			profile.sfxEnabled = !profile.sfxEnabled;
			updateMusic();
			success = true;
			break;
		case menuSndFx:
			profile.musicEnabled = !profile.musicEnabled;
			updateMusic();
			success = true;
			break;
		case menuVibrate:
			profile.hintsEnabled = !profile.hintsEnabled;
			success = true;
			break;
		case menuOneTouch:
			profile.animationsEnabled = !profile.animationsEnabled;
			success = true;
			break;
		// Unknown ids return false so the platform goes on with its default handling.
		default:
			return success;
		}

		// After any toggle the opponent board is refreshed so it redraws with the changed flags.
		if (game != null) {
			game.refreshOpBoard();
		}

		return success;
	}

}
