/*
 * Keeps the BattleScoreboardView passed at construction, for use as a board state listener.
 */
package com.dalleno.CosmicPatrol;

import com.dalleno.board.StateListener;

final class BattleScoreboardListener implements StateListener{
	final BattleScoreboardView scoreboard;
	
	BattleScoreboardListener(BattleScoreboardView scoreboard){
		this.scoreboard = scoreboard;
	}
}
