package com.dalleno.CosmicPatrol;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.dalleno.board.ScreenInfo;
import com.dalleno.board.SoundManager;
import com.dalleno.bridge.EventSource;

import java.util.Random;

/**
 * The application: holds what the screens share, the event hub, the player's and the opponent's
 * profile, the last game's results and the sound.
 */
public class TheApplication extends Application {
	private static TheApplication instance = null;

	/** Package of the full (Ex) variant. */
	static final String variantPackage = "com.dalleno.CosmicPatrolEx";

	public SoundManager soundManager = null;
	public ScreenInfo screenInfo = new ScreenInfo();
	public boolean battleInterrupted = false;
	public int battleViewLayout;
	public int placeShipsLayout;
	public int spritesRes;
	public int shipsRes;

	private Random random = null;
	private EventSource eventSource = null;
	private PlayerProfile profile = null;
	private PlayerProfile opProfile = null;
	private GameResults stats = null;

	public static TheApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		random = new Random(System.currentTimeMillis());
		profile = new PlayerProfile();
		stats = new GameResults();
		SoundManager.destroyInstance();
		soundManager = SoundManager.init(this);
		eventSource = new EventSource(this);
		placeShipsLayout = R.layout.place_ships;
		battleViewLayout = R.layout.battle_view;
		spritesRes = R.drawable.sprites;
		shipsRes = R.drawable.ships;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenInfo.screenWidth = dm.widthPixels;
		screenInfo.screenHeight = dm.heightPixels;
		screenInfo.density = dm.density;
		screenInfo.scale = dm.densityDpi;
		// sprite frames are cut from bitmaps that the density scales
		screenInfo.scaleX = dm.density;
		screenInfo.scaleY = dm.density;
	}

	public PlayerProfile getProfile() {
		return profile;
	}

	public void setProfile(PlayerProfile p) {
		profile = p;
	}

	public PlayerProfile getOpProfile() {
		return opProfile;
	}

	public void setOpProfile(PlayerProfile p) {
		opProfile = p;
	}

	public EventSource getEventSource() {
		return eventSource;
	}

	public Random getRandom() {
		return random;
	}

	public GameResults getStats() {
		return stats;
	}

	/** True for the full (Ex) variant. */
	public boolean isVariant() {
		return variantPackage.equals(getPackageName());
	}

	/** True when a player's profile is loaded. */
	public boolean isActive() {
		return profile.profileId >= 0;
	}

	/**
	 * True where this side's settings rule the game: always against the computer. In a duel the
	 * higher ranked side rules, and on a tie the side that accepted the connection, so exactly one
	 * side answers true.
	 */
	public boolean isOpProfileCompatible() {
		return opProfile == null || profile.isRankedHigher(opProfile, eventSource.isConnected());
	}

	public boolean saveProfile(PlayerProfile p) {
		return p.save(getSharedPreferences(BattleConstants.shortSetKey, Context.MODE_PRIVATE));
	}

	/** Ends the music and the network before the last screen goes. */
	public void appExit() {
		soundManager.stopAmbient();
		eventSource.disableNetworking();
	}
}
