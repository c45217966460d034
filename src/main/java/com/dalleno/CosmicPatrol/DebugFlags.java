package com.dalleno.CosmicPatrol;

/**
 * Debug and build switches. All off for a release build; debugLogging is set from the settings.
 */
public final class DebugFlags {
	public static final boolean debug = false;
	public static final boolean verbose = false;
	public static final boolean extended = false;
	public static final boolean logging = false;
	public static final boolean LOG = false;
	public static final boolean LOG_VERBOSE = false;
	public static final boolean logDebug = false;
	/** Consistency checks of the battle and its cells. */
	public static final boolean checkConsistency = false;
	public static final boolean logUserLogic = false;
	public static final boolean toastJumps = false;
	public static boolean debugLogging = false;
	public static final boolean forceWifi = false;
	public static final boolean forceNetwork = false;
	public static final boolean AI_CHEAT = false;
	/** Build for the Samsung store: its market links and its licence checker. */
	public static final boolean samsungStore = false;
	public static final boolean routerLog = false;
	public static final boolean btLog = false;
	public static final boolean logComponents = false;
}
