package com.dalleno.CosmicPatrol;

/**
 * Log and debug switches of the core classes. All off for a release build.
 */
public final class Config {
	public static final boolean DEBUG = false;
	public static final boolean VERBOSE = false;
	public static final boolean debug = false;
	public static final boolean verbose = false;
	public static final boolean logDebug = false;
	public static final boolean logVerbose = false;
	public static final boolean DEBUG_LOG = false;
	/** Profiles are not stored while this is set. */
	public static final boolean DEBUG_MODE = false;
	public static final boolean revealShips = false;
	public static final boolean FORCE_WIFI = false;
}
