/*
 * Holds both players' scores for a scoreboard view, both starting at the same byte value.
 */
package com.dalleno.CosmicPatrol;

final class ScoreCounter{
	final BattleScoreboardView owner;
	
	public int ownScore;
	public int opponentScore;
		
	private ScoreCounter(BattleScoreboardView owner){
		this.owner = owner;
		
		ownScore = 0;
		opponentScore = 0;
	}

	/**
	 * The byte widens to int, so scores start between -128 and 127.
	 */
	ScoreCounter(BattleScoreboardView owner, byte value){
		this(owner);
		ownScore = value;
		opponentScore = value;
	}
}
