package com.dalleno.CosmicPatrol;

import android.app.Application;
import android.content.Context;

import com.dalleno.board.ScreenInfo;
import com.dalleno.board.SoundManager;

import java.util.Random;

/**
 * The application: holds what the screens share, the event hub, the player's and the opponent's
 * profile, the last game's results and the sound.
 */
public class TheApplication extends Application {
	private static TheApplication instance = null;

	/** Package of the full (Ex) variant. */
	static final String variantPackage = "com.dalleno.CosmicPatrolEx";

	public SoundManager adSession = null;
	public ScreenInfo screenInfo = new ScreenInfo();
	public boolean battleInterrupted = false;
	public int battleViewLayout;
	public int placeShipsLayout;
	public int spritesRes;
	public int shipsRes;

	private Random random = null;
	private PlayerProfile profile = null;
	private PlayerProfile opProfile = null;

	public static TheApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		random = new Random(System.currentTimeMillis());
		profile = new PlayerProfile();
		SoundManager.destroyInstance();
		adSession = SoundManager.init(this);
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

	public Random getRandom() {
		return random;
	}

	/** True for the full (Ex) variant. */
	public boolean isVariant() {
		return variantPackage.equals(getPackageName());
	}

	/** True when a player's profile is loaded. */
	public boolean isActive() {
		return profile.profileId >= 0;
	}

	/** True where this side's settings rule the game: always against the computer. */
	public boolean isOpProfileCompatible() {
		return opProfile == null || profile.isRankedHigher(opProfile, false);
	}

	public boolean saveProfile(PlayerProfile p) {
		return p.save(getSharedPreferences(BattleConstants.shortSetKey, Context.MODE_PRIVATE));
	}

	/** Ends the music and the network before the last screen goes. */
	public void appExit() {
		adSession.stopAmbient();
	}
}
