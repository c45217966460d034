package com.dalleno.CosmicPatrol;

/**
 * State values index stateNames, so each value must have its name at that position.
 */
public final class BattleConstants {

	/*
	 * Log tag of the battle logic.
	 */
	public static final String tag = "BattleLogicCore";
	
	public static String shortSetKey = "ShortSet";

	/*
	 * The preferences that the backup agent backs up: the profiles' file.
	 */
	public static final String prefsName = "ShortSet";
		
	/*
	 * The name of the backup file. 
	 */
	public static String backupFileName = "CosmicPatrol.bkup";
	/*
	 * The name of the automatic backup file.
	 */
	public static String autoBackupFileName = "CosmicPatrol_auto.bkup";
	/*
	 * The name of the pre-game backup file.
	 */
	public static String pregameBackupFileName = "CosmicPatrol_preggl.bkup";
	
	
	public static char[][] encodedData = new char[][]{
		new char[]{'K','E','Y','_','P','L','A','C','E','H','O','L','D','E','R','_','1'},
		new char[]{'K','E','Y','_','P','L','A','C','E','H','O','L','D','E','R','_','2'},
		new char[]{'K','E','Y','_','P','L','A','C','E','H','O','L','D','E','R','_','3'},
		new char[]{'K','E','Y','_','P','L','A','C','E','H','O','L','D','E','R','_','4'},
		new char[]{'K','E','Y','_','P','L','A','C','E','H','O','L','D','E','R','_','5'},
		};

	
	public static int magicNumber = -794695852;


	public static final int[] bgSoundIds = new int[]{
		R.raw.bgsound
		};
	
	public static final int[] sfxIds = new int[]{
		R.raw.hit,
		R.raw.miss
	};

	/**
	 * Value 0 is not a state; it marks "not paused" in pauseState.
	 */
	public static final int S_FREEZE = 1;
	
	public static final int S_AWAIT_USER = 2;

	public static final int S_AWAIT_OPPONENT = 3;
	
	public static final int S_FINISHED = 4;

	public static final int S_DISABLED = 5;
	
	/**
	 * Initial state; the game starts only once both boards are complete and compatible.
	 */
	public static final int S_GETTING_READY = 6; // prepare state (wait for user & opponent ready)
	
	// an incompatable game or wrong dump data
	public static final int S_FATAL_ERROR = 7;
	
	 // id's used to identify messages on the router
	public static final String M_DRAW = "draw";
	
	/**
	 * body is the sender's own board dump
	 */
	public static final String M_PUSH_DUMP    = "dump own board";
	/**
	 * Sent in answer to M_REQUEST_DUMP; the receiver loads it only if its own board is incomplete.
	 */
	public static final String M_MODIRECT_PUSH_DUMP    = "dump opponent board";        // body is the receiver's own board dump
	public static final String M_JUMP         = "jump";
	
	/**
	 * request the receiver's own board dump
	 */
	public static final String M_REQUEST_PERMA_DUMP      = "send your dump";
	/**
	 * The receiver answers with its view of the sender's board.
	 */
	public static final String M_REQUEST_DUMP      = "send my dump";  // request the sender's board dump
	
	/**
	 * Also the listener's own kind, so two battle logics on one router see each other as
	 * opponents.
	 */
	public static final String MODNAME_KIND = "battle-logic"; // kind of the module to announce. Used to connect to the logic
	public static final String M_FATAL = "fatal";
	
	/* State names, used in logs */
	public static final String[] stateNames = {
			new String("uninitialized"), // init,
			new String("<freeze>"), // freeze
			new String("await user draw"), // awaitUser
			new String("await opponent draw"), // AwaitOpponent
			new String("game finished"), // finished 
			new String("<disabled>") ,// disabled
			new String("await boards ready"), // getting ready to start game
			   new String("fatal error"), // fatal error
	};
	
	
}
