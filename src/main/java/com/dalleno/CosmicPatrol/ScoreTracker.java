/*
 * Scores a game on top of the inherited totals. scoreMove reads the latest shot and adds hit
 * points and lucky, seer or destroyer bonuses to the per-turn stats, scoreAccuracy sets accuracy
 * and its bonus, and finishRound merges the turn into the totals and clears it. The streak carries
 * across rounds and is saved with the totals.
 */
package com.dalleno.CosmicPatrol;

import android.util.Log;

import com.dalleno.board.CellGrid;
import com.dalleno.board.Point2;

public final class ScoreTracker extends ScoreStats {
	public ScoreStats stats = new ScoreStats();
	public int streak = 0;
	public int hitsThisTurn = 0;
	public int accuracyBonus = 0;
	private Point2 tmpPoint = new Point2();
	private Point2 tmpPoint2 = new Point2();
	private GameSettings config = null;
	private int accuracyThreshold = 70;
	private int seerLength = 3;
	
	public ScoreTracker(GameSettings conf) {
		super();
		this.config = conf;
		// With armada 1 the accuracy threshold drops to 50 percent, and ships of length 3 can
		// already earn a destroyer bonus.
		this.accuracyThreshold = (config.armada == 1) ? 50 : 70;
		this.seerLength = (conf.armada == 1) ? 2 : 3;
	}
	
	/**
	 * Scores the most recent shot on the board.
	 * Keeps track of lucky, seer and destroyer counters
	 */
	public final void scoreMove(final Board board) {

		if (board.shotIndices.isEmpty()) {
			return;
		}
		
		int shotIndex = board.shotIndices.size()-1;
		BoardCell cell = board.cells[ board.getShotIndex(shotIndex) ];
		
		// A miss scores nothing and returns before the streak is touched, so the streak survives
		// misses.
		if (cell.hasNoShip()) {
			return;
		}
		
		Ship ship = cell.ship;
		
		// Score for a hit
		final int points = 20;
		
		// These three are zeroed on every hit, so afterwards they show only this hit's bonuses,
		// while points and score keep accumulating until finishRound.
		stats.luckyCount = 0;
		stats.seerCount = 0;
		stats.destroyerCount = 0;
		
		// Add base points now
		stats.points += points;
		
		if (ship.length == 1) {
			streak++;
			hitsThisTurn++;
			
			// Lucky means every hit on the board belongs to this streak; for example, streak 3
			// with 3 hits pays 3 * 25 = 75.
			if (board.hits == streak) {
				final int bonus = streak * (points + 5);
				
				luckyCount++;
				stats.score += bonus;
				stats.luckyCount++;

				if (Config.debug) { Log.d("ScoreTracker", "+ lucky nr " + luckyCount + ", bonus: +" + bonus); }
				
			} else {
			
				// The second hit of this turn may count as a seer
				if ((hitsThisTurn > 1) && 
					(board.destroyedShips - board.hits != 6) ) 
				{
					// Only the exact second single-cell hit of a turn pays, (20 + 5) * 2 = 50;
					// later hits add nothing.
					if (hitsThisTurn == 2) {
						final int bonus = (points + 5) * hitsThisTurn;
						
						seerCount++;
						stats.seerCount++;
						stats.score += bonus;
						
						if (Config.debug) { Log.d("ScoreTracker", "+ seer nr " + seerCount + ", bonus: +" + bonus); }
					}
				}
			}
			
			return;
		}
		
		boolean isValid = true;
		
		streak = 0;
			
		do {
			
			if (ship.length <= seerLength) {
				isValid = false;
				break;
			} else if (! ship.isSunk()) {
				isValid = false;
				break;
			}
		
			// The ship's other cells must be the shots just before this one, for example
			// shotIndex-1 to shotIndex-3 for length 4, so the ship was sunk in an unbroken run.
			for(int fromIndex = 1; fromIndex < ship.length; fromIndex++) {
				
				if (board.cells[ board.getShotIndex(shotIndex-fromIndex) ].ship != ship) {
					isValid = false;
					break;
				}
				
			}
			
			if (! isValid) {
				break;
			}
			
			// Look for a free cell next to the ship
			
			int initialShot = (shotIndex-(ship.length-1));
			
			board.fillPosition( board.getShotIndex(initialShot), tmpPoint);
			
			final CellGrid layout = board.getLayout();
			
			int numTouching = 0;
			
			// Looks for an empty neighbour of the first cell of that run and skips positions off
			// the board; one empty neighbour is enough, so the loop stops there.
			for(int dflat = 0; dflat < layout.sideCount(); dflat++) {
				tmpPoint2.set(tmpPoint);
				
				layout.move(tmpPoint2, dflat);
				
				if (! board.isInside(tmpPoint2)) {
					continue;
				}
				
				BoardCell ncell = board.cells[board.cellIndexOf(tmpPoint2)];
				
				if (ncell.isEmpty()) {
					numTouching++;
					break;
				}
				
			}
			
			// Otherwise, for each cell strictly between the first and last of the run, tests the
			// neighbours in ship.direction and in the opposite direction.
			if (numTouching == 0) {
				for(int fromIndex = 1; fromIndex < (ship.length-1); fromIndex++) {
					
					board.fillPosition( board.getShotIndex(initialShot+fromIndex), tmpPoint);
					
					int dflat = ship.direction;
					
					tmpPoint2.set(tmpPoint);
					layout.move(tmpPoint2, dflat);
					
					if (board.isInside(tmpPoint2)) {
						BoardCell ncell = board.cells[board.cellIndexOf(tmpPoint2)];
						
						if (ncell.isEmpty()) {
							numTouching++;
							break;
						}
					}
					
					dflat = layout.opposite(ship.direction);

					tmpPoint2.set(tmpPoint);
					layout.move(tmpPoint2, dflat);

					if (board.isInside(tmpPoint2)) {
						BoardCell ncell = board.cells[board.cellIndexOf(tmpPoint2)];
						
						if (ncell.isEmpty()) {
							numTouching++;
							break;
						}
					}
					
				}
			}
			
			if (numTouching == 0) {
				isValid = false;
			}
			
			break;
		} while(false);
		
		if (isValid) {
			final int bonus = ship.length * points * 1;
			
			destroyerCount++;
			stats.score += bonus;
			stats.destroyerCount++;
			
			if (Config.debug) { Log.d("ScoreTracker", "+ destroyer on " + ship.length + "er, bonus: +" + bonus); }
		}

	}

	/**
	 * This report keeps track of accuracy counter
	 */
	public final void scoreAccuracy(int hits, int shots) {
		
		accuracy = 0;
		accuracyBonus = 0;
		
		if ( (hits > 0) && (shots > 0) ) {
			
			// Integer percentage: 8 hits of 10 shots give 80, and with threshold 70 the bonus is
			// (80 - 50) * 4 = 120, doubled to 240 since 2 misses < 8 hits.
			accuracy = 100 * hits / shots;
			int misses = shots - hits;
			
			if (accuracy >= accuracyThreshold) {
				/* Bonus doubles when there are fewer misses than hits */
				final int multiplier = 2*2;
				
				accuracyBonus = (accuracy - 50) * multiplier;
				
				if (misses < hits) {
					accuracyBonus *= 2;
				}
				
				accuracyCount++;
				
				if (Config.debug) { Log.d("ScoreTracker", "+ accuracy (" + accuracy + "%); extra bonus: " + accuracyBonus); }
			}
		}
	}

	/**
	 * Adds the stats of the current turn to the totals and 
	 * resets them for the next turn
	 */
	public final void finishRound() {
		
		merge(stats);
		stats.reset();
		
		this.hitsThisTurn = 0;
	}
	
	/**
	 * Serializes the current state of all challenges and victories
	 * as short text representation
	 */
	@Override
	public final String toString() {
		// serialize begins with a colon, so streak 2 gives "2:::40:25:...", and the first "::"
		// separates the streak from the totals.
		return String.format("%d::%s",
				streak,
				super.serialize()
			);
	}

	@Override
	public final boolean deserialize(String stat) {
		int mpos = stat.indexOf("::");
		
		// Text without "::" or with a non-numeric streak throws instead of returning false.
		streak = Integer.parseInt( stat.substring(0,mpos) );
		
		return super.deserialize( stat.substring(mpos+2) );
	}
	
}
