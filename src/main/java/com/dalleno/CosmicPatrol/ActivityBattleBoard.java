/*
 * Runs one battle screen. onCreate reads the board dump from the intent, makes the window full
 * screen, sets the layout and queues RouterConnection on a main-thread handler. Once onCreate has
 * returned, that runnable fetches the application's event source and calls setupViews. setupViews
 * builds the user engine, and an AI opponent when there is no opponent profile, wires them to the
 * router and views, then starts from the dump or from a per-profile file read by loadGame.
 * Lifecycle methods pause and resume the engine, AI, frame ticker and sound, and onDestroy saves
 * or deletes that file.
 */
package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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

public class ActivityBattleBoard extends Activity
{
	BoardView ownBoardView = null;
	BoardView opBoardView = null;

	BattleCtrlView consoleView = null;
	BattleUserLogic battleEngine = null;
	AiOpponent aiPlayer = null;
	boolean localGame = false;

	/**
	 * Board dump from the launching intent; when non-null a new game starts from it, and
	 * setupViews clears it after use so it is applied only once.
	 */
	String setupDump = null;
	/**
	 * Built in setupViews from a local or network prefix plus the profile id; saveGame, loadGame
	 * and the delete in onDestroy all use it.
	 */
	String persistFileName = null;

	Handler handler = null;

	EventSource router = null;
	TheApplication app = null;
	PlayerProfile profile = null;
	/**
	 * True when routerConnection was queued; onDestroy only removes the callback when this is set.
	 */
	private boolean routerBound = false;
	SoundManager soundPlayer = null;

	/**
	 * Holds this activity so that, when run, it can fill app and router and then call setupViews.
	 */
	private Runnable routerConnection = new RouterConnection(this);

	/**
	 * Offsets from Menu.FIRST; as final ints with constant initializers they can serve as case
	 * labels in onOptionsItemSelected.
	 */
	private final int menuVibrateId = Menu.FIRST + 0;
	private final int menuSoundId = Menu.FIRST + 1;
	private final int menuSndFxId = Menu.FIRST + 2;
	private final int menuOneTouchId = Menu.FIRST + 3;

	/**
	 * Matches sound to the profile: sfxEnabled starts or stops the ambient track, with
	 * isAmbientPlaying checked so it is not restarted or stopped twice, while musicEnabled decides
	 * whether the engine gets the sound manager or null. Does nothing until both soundPlayer and
	 * profile exist, which is after setupViews.
	 */
	private void applySoundSettings()
	{
		if(null != soundPlayer && null != profile)
		{
			if(profile.sfxEnabled)
			{
				if(!soundPlayer.isAmbientPlaying())
					soundPlayer.playAmbient(true, BattleConstants.bgSoundIds[0], profile.musicVolume);
			}
			else
			{
				if(soundPlayer.isAmbientPlaying())
					soundPlayer.stopAmbient();
			}

			if(null != soundPlayer && null != battleEngine)
				battleEngine.setSoundManager(profile.musicEnabled ? soundPlayer : null);
		}
	}

	/**
	 * Writes the settings and both engine boards to a private app file through GamePersistence;
	 * returns false with no engine or on an I/O exception, otherwise whatever store reports.
	 */
	private boolean saveGame(String fn)
	{
		if(null == battleEngine)
			return false;
		boolean result = false;
		GamePersistence persistence = new GamePersistence(app.getRandom());
		try
		{
			FileOutputStream fos = openFileOutput(fn, MODE_PRIVATE);
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			// Same settings choice as setupViews and loadGame: own settings when the opponent
			// profile is compatible, else the opponent's, so a later restore uses the same
			// settings.
			result = persistence.store(bos,
						  app.isOpProfileCompatible() ? profile.settings : app.getOpProfile().settings,
									   battleEngine.getOwnBoard(),
									   battleEngine.getOpBoard()
										  );

			bos.close();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	// Called once the router service is connected
	void setupViews()
	{
		// No opponent profile means a local game against the AI.
		localGame = (null == app.getOpProfile());
		profile = app.getProfile();
		if(null == profile)
		{
			Log.e("ActivityBattleBoard", "Got empty usedProfile from router: Finish BattleActivity.");
			finish();
			return;
		}

		soundPlayer.playAmbient(profile.sfxEnabled, R.raw.bgsound, profile.musicVolume);

		// Separate prefixes keep a pending local game and a pending network game of the same
		// profile in different files.
		int prefixId = localGame ? R.string.fPendingGame : R.string.fPendingNetGame;
		persistFileName = getResources().getString(prefixId) + profile.profileId;

		// The AI exists only in local games and is created once, even if setupViews runs again.
		if(localGame && null == aiPlayer)
		{
			aiPlayer = new AiOpponent(getApplication(), profile.settings);
			aiPlayer.setHandler(new Handler());
		}

		// The first call builds the engine and binds the layout views; a repeated call keeps them
		// and only finishes if the views were never bound.
		if(null == battleEngine)
		{
			battleEngine = new BattleUserLogic(this,
						  app.isOpProfileCompatible() ? profile.settings : app.getOpProfile().settings);
			battleEngine.setHandler(new Handler());

			ownBoardView = (BoardView) findViewById(R.id.vBattleScreen_OwnBoard);
			opBoardView = (BoardView) findViewById(R.id.vBattleScreen_OpBoard);
			consoleView = (BattleCtrlView) findViewById(R.id.consoleView);

			consoleView.setCallbacks(battleEngine);
			battleEngine.setViews(consoleView, (BattleScoreboardView) findViewById(R.id.scoreboardView), ownBoardView, opBoardView);
		}
		else
		{
			Log.d("ActivityBattleBoard", "redundant setupViews() ?!?");
			if(null == consoleView)
			{
				Log.e("ActivityBattleBoard", "Views not bound!");
				finish();
			}
		}

		// Router and sound manager are applied on every call, including a repeated one.
		if(null != battleEngine)
		{
			battleEngine.setRouter(router);
			battleEngine.setSoundManager(profile.musicEnabled ? soundPlayer : null);
			if(DebugFlags.debug)
				Log.i("ActivityBattleBoard", "User has got id: " + battleEngine.getConnectionId());
		}

		if(null != aiPlayer)
		{
			aiPlayer.setRouter(router);
			if(DebugFlags.debug)
				Log.i("ActivityBattleBoard", "AI has got id: " + aiPlayer.getConnectionId());
		}

		boolean ok;
		// New game: load the own board from the dump, then let the AI place its fleet; clearing
		// setupDump stops a later call from loading it again.
		if(null != setupDump)
		{
			ok = battleEngine.loadOwnBoard(setupDump);
			setupDump = null;
			if(null != aiPlayer)
				aiPlayer.placeFleet();
		}
		else
		{
			if(DebugFlags.debug)
				Log.d("ActivityBattleBoard", "setup string is empty; should restore from persistence!");

			// The restore path needs the stored file; without it there is nothing to play, so the
			// activity closes.
			if(!Notifier.hasFile(this, persistFileName))
			{
				Toast.makeText(this, "no stored game", Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			if(null == battleEngine)
				throw new RuntimeException("called restore for invalid player instances");

			// Both the file restore and the board sync must succeed; && skips the sync when
			// loading already failed.
			if(loadGame(persistFileName) && battleEngine.trySyncBoards())
			{
				ok = true;
			}
			else
			{
				Notifier.showToast(this, R.string.Err_ReadPersistence);
				ok = false;
			}
		}

		if(!ok)
		{
			Notifier.showToast(this, R.string.Err_ReadPersistence);
			finish();
		}
	}

	/**
	 * Counterpart of saveGame: reads the private file into both engine boards using the same
	 * settings choice; returns false with no engine, a missing file or an I/O error.
	 */
	final boolean loadGame(String fn)
	{
		if(null == battleEngine)
			return false;
		boolean result = false;
		GamePersistence persistence = new GamePersistence(app.getRandom());
		try
		{
			FileInputStream fis = openFileInput(fn);
			BufferedInputStream bis = new BufferedInputStream(fis);
			result = persistence.restore(bis,
						  app.isOpProfileCompatible() ? profile.settings : app.getOpProfile().settings,
						  battleEngine.getOwnBoard(),
						  battleEngine.getOpBoard()
						 );
			fis.close();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		return result;
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(DebugFlags.debug)
			Log.i("ActivityBattleBoard", "on destroy");

		// Only runs once setupViews has produced an engine and the router is set, and it must come
		// before battleEngine is cleared below. A game is saved when the engine reports it is in
		// game and the stats' mergeCount is zero.
		if(null != battleEngine && null != router)
		{
			// Store an unfinished game, otherwise drop the stored one
			if(app.getStats().mergeCount == 0 &&
			   battleEngine.isInGame())
			{
				if(null != battleEngine &&
				   !saveGame(persistFileName))
					Notifier.showToast(this, R.string.Err_StorePersistence);
			}
			else
			{
				deleteFile(persistFileName);
			}
		}

		// Delete any reference to the engine so it
		// gets garbage collected
		battleEngine = null;
		aiPlayer = null;

		if(null != ownBoardView)
			ownBoardView.clearBoard();
		if(null != opBoardView)
			opBoardView.clearBoard();

		// removeCallbacks drops RouterConnection if it has not run yet, so setupViews cannot run
		// on a destroyed activity.
		if(routerBound)
		{
			handler.removeCallbacks(routerConnection);
			routerBound = false;
			if(DebugFlags.debug)
				Log.d("ActivityBattleBoard", "* UNbind-router *");
		}

		// Make sure all objects still alive
		// get their resources disposed
		System.gc();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each item flips one profile flag; unknown ids return false so the framework handles
		// them. The sound and effects toggles reapply sound at once.
		switch(item.getItemId())
		{
			case menuVibrateId:
				profile.hintsEnabled = !profile.hintsEnabled;
				break;

			case menuSoundId:
				profile.sfxEnabled = !profile.sfxEnabled;
				// In case we need to stop
				applySoundSettings();
				break;

			case menuSndFxId:
				profile.musicEnabled = !profile.musicEnabled;
				applySoundSettings();
				break;

			case menuOneTouchId:
				profile.animationsEnabled = !profile.animationsEnabled;
				break;

			default:
				return false;
		}

		// Redraws the opponent board after any handled toggle.
		if(null != battleEngine)
			battleEngine.refreshOpBoard();

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(DebugFlags.debug)
			Log.i("ActivityBattleBoard","on pause");

		// Stops the shared frame ticker; onResume resumes it.
		FrameTicker.getInstance().stop();

		if(null != soundPlayer)
		{
			// While finishing, the ambient track is left playing; otherwise it stops while the
			// screen is hidden. Effects are released on every pause that has a sound player, and
			// onResume loads them again.
			if(!isFinishing())
				soundPlayer.stopAmbient();
			soundPlayer.releaseEffects();
		}


		// Pause engine updates and animations
		if(null != battleEngine)
			battleEngine.pause();

		if(null != aiPlayer)
			aiPlayer.pause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean res = true;

		res = super.onPrepareOptionsMenu(menu);

		// Before setupViews sets profile this returns false, so no menu is shown; afterwards each
		// item's icon shows its flag's on or off state.
		if(res && null != profile)
		{
			menu.findItem(menuVibrateId).setIcon((profile.hintsEnabled ?
												  android.R.drawable.button_onoff_indicator_on :
												  android.R.drawable.button_onoff_indicator_off));
			menu.findItem(menuSoundId).setIcon((profile.sfxEnabled ?
												android.R.drawable.button_onoff_indicator_on :
												android.R.drawable.button_onoff_indicator_off));
			menu.findItem(menuSndFxId).setIcon((profile.musicEnabled ?
												android.R.drawable.button_onoff_indicator_on :
												android.R.drawable.button_onoff_indicator_off));
			menu.findItem(menuOneTouchId).setIcon((profile.animationsEnabled ?
												android.R.drawable.button_onoff_indicator_on :
												android.R.drawable.button_onoff_indicator_off));
		}
		else
			res = false;

		return res;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(DebugFlags.debug)
			Log.i("ActivityBattleBoard", "on resume");

		// Mirrors onPause: resumes engine and AI, reloads the effects released there and restarts
		// ambient according to sfxEnabled.
		if(null != battleEngine)
			battleEngine.resume();
		if(null != aiPlayer)
			aiPlayer.resume();

		if(null != soundPlayer)
		{
			soundPlayer.loadEffects(this, BattleConstants.sfxIds);

			if(null != profile)
				soundPlayer.playAmbient(profile.sfxEnabled,
					   R.raw.bgsound,
					   profile.musicVolume
					  );
		}

		FrameTicker.getInstance().resume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if(DebugFlags.debug)
			Log.i("ActivityBattleBoard","on start");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if(DebugFlags.debug)
			Log.i("ActivityBattleBoard","on stop");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(DebugFlags.debug)
			Log.i("ActivityBattleBoard", "on create");

		// Main-thread handler that queues RouterConnection.
		handler = new Handler();

		boolean noAnim = getIntent().getBooleanExtra(
								"na",
								false
							);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// requestWindowFeature has to be called before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
		);

		setupDump = getIntent().getStringExtra("BoardDump");

		// Setup router-service
		// Binding is asynchronous. The connection callback runs after onCreate, by which point the
		// layout below is already set.
		routerBound = handler.post(routerConnection);
		if(DebugFlags.debug)
			Log.d("ActivityBattleBoard", "* bind-router * -- " + routerBound);

		// soundPlayer is also assigned after the post, which works for the same reason: setupViews
		// only calls playAmbient on it after onCreate has returned.
		setContentView(R.layout.battle_view);

		// Get the shared music player
		soundPlayer = SoundManager.getInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// All items share order 0, so they appear in the order they are added.
		menu.add(0, menuSoundId, 0, R.string.menu_sound);
		menu.add(0, menuSndFxId, 0, R.string.menu_sndfx);
		menu.add(0, menuVibrateId, 0, R.string.menu_vibrate);
		menu.add(0, menuOneTouchId, 0, R.string.menu_oneTouchShoot);

		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if(DebugFlags.debug)
			Log.i("ActivityBattleBoard", "on restore state");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(DebugFlags.debug)
			Log.i("ActivityBattleBoard", "on save state");
	}

	/** Takes the router from the application (no Service is bound), then sets up the views. */
	static final class RouterConnection implements Runnable
	{
		final ActivityBattleBoard board;

		RouterConnection(ActivityBattleBoard board)
		{
			this.board = board;
		}

		/**
		 * Runs on the main thread through the handler; it sets app and router first because
		 * setupViews reads both.
		 */
		public void run()
		{
			board.app = (TheApplication) board.getApplication();
			board.router = board.app.getEventSource();
			if(DebugFlags.debug)
				Log.d("ActivityBattleBoard", "* router connected *");
			board.setupViews();
		}
	}
}
