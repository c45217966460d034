/*
 * Holds a player's points, score, accuracy and four challenge counters, and converts them to and
 * from text in which every field is preceded by a colon. merge sums another instance into this
 * one, and bindViews writes the four challenge counters into the text views of a given layout.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class ScoreStats {
	private static String TAG = "Scores";
	
	public int points = 0;
	public int score = 0;
	public int accuracy = 0;

	public static final int[] SCORE_THRESHOLDS = { 1000, 5000, 20000, 50000, 100000, 500000, 1000000 };
	
	public int luckyCount = 0;
	public int accuracyCount = 0;
	public int seerCount = 0;
	public int destroyerCount = 0;

	public void reset() {
		this.points = 0;
		this.score = 0;
		this.accuracy = 0;
		this.luckyCount = 0;
		this.accuracyCount = 0;
		this.seerCount = 0;
		this.destroyerCount = 0;
	}
	
	/**
	 * Adds every counter of src except accuracy; src itself is left unchanged.
	 */
	public final void merge(ScoreStats src) {
		this.points += src.points;
		this.score += src.score;
		this.luckyCount += src.luckyCount;
		this.accuracyCount += src.accuracyCount;
		this.seerCount += src.seerCount;
		this.destroyerCount += src.destroyerCount;
		
		// Keep accuracy value!
	}
	
	/**
	 * Serializes the current state of all challenges and victories
	 * as short text representation
	 */
	public String serialize() {
		// Example: points 40, score 25, lucky 1 and all other fields 0 give ":40:25:0:1:0:0:0".
		return String.format(":%d:%d:%d:%d:%d:%d:%d",
				points,
				score,
				accuracy,
				luckyCount,
				accuracyCount,
				seerCount,
				destroyerCount
			);
	}
	
	@Override
	public String toString() {
		return serialize();
	}

	public boolean deserialize(String clob) {
		String[] numbers = clob.split(":");
		
		// Splitting on the leading colon yields an empty first element, so valid text has exactly
		// eight parts, the first of them empty.
		if (numbers.length != 8) {
			return false;
		}
		
		try
		{
			if (! numbers[0].equals("")) {
				return false;
			}
			
			// Fields are assigned one by one, so if a later number fails to parse, the earlier
			// fields keep their new values while false is returned.
			this.points = Integer.parseInt( numbers[1] );
			this.score = Integer.parseInt( numbers[2] );
			this.accuracy = Integer.parseInt( numbers[3] );
			this.luckyCount = Integer.parseInt( numbers[4] );
			this.accuracyCount = Integer.parseInt( numbers[5] );
			this.seerCount = Integer.parseInt( numbers[6] );
			this.destroyerCount = Integer.parseInt( numbers[7] );
		}
		catch (final NumberFormatException nfex) {
			Log.e(TAG, "Cannot parse invalid string: " + nfex.toString());
			return false;
		}
		
		return true;
	}

	// Show the challenge counters in the given view
	public final void bindViews(final View view) {
		
		((TextView)view.findViewById(R.id.fLB_luckyX)).setText( Integer.toString(luckyCount) );
		((TextView)view.findViewById(R.id.fLB_seerX)).setText( Integer.toString(seerCount) );
		((TextView)view.findViewById(R.id.fLB_destroyerX)).setText( Integer.toString(destroyerCount) );

		((TextView)view.findViewById(R.id.fLB_accuracyX)).setText( Integer.toString(accuracyCount) );
		
	}


}
