/*
 * Builds a random byte key at construction and derives a seed from today's date; it also keeps a
 * count, a lock flag and a static instance reference that destroy clears.
 */
package com.dalleno.CosmicPatrol;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

public class PlayerStats {
	public static String TAG = PlayerStats.class.getSimpleName();
	
	private static PlayerStats instance = null;
	
	private final int baseLength = 5;
	private Random random = null;
	
	SharedPreferences prefs = null;
	
	private int byteRange = 256;
	
	private Calendar calendar = new GregorianCalendar();
	
	private int count = 0;
	private int seed = 0;
	private boolean enabled = false;
	private int dateKey = 0;
	private boolean locked = false;
	
	private byte[] key = null;
	
	public PlayerStats() {
		random = new Random( System.currentTimeMillis() );
		
		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		int year = calendar.get(Calendar.YEAR);
		// Day of year is at most 366, below 512, so it fills the low nine bits and the year sits
		// above them.
		dateKey = (year << 9) | dayOfYear;
		
		initKey();
	}
	
	static void destroy() {
		if (Config.debug) { Log.d(TAG, "destroy() " + instance); }
		instance = null;
	}
	
	public final int getCount() {
		return count;
	}

	public final void lock() {
		locked = true;
	}
	
	private void initKey() {
		// Seed from dateKey
		seed = (dateKey);
		
		Log.v(TAG, "Init stats");
		
		// nextInt(15) yields 0 to 14, so the key is 6 to 20 bytes long, each byte from
		// nextInt(256) cast to a signed byte.
		int rlength = (random.nextInt(15) + baseLength + 1);
		
		key = new byte[rlength];
		
		for(int i=0 ; i < key.length ; i++) {
			key[i] = (byte) random.nextInt(byteRange);
		}
	}
}
