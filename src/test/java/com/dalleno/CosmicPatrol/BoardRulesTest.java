package com.dalleno.CosmicPatrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalleno.board.AnimatedSprite;
import com.dalleno.board.CellGrid;
import com.dalleno.board.FrameTicker;
import com.dalleno.board.GridIterator;
import com.dalleno.board.HexBoard;
import com.dalleno.board.Point2;
import com.dalleno.board.SquareBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/** The rules the game against the computer rests on. */
@RunWith(RobolectricTestRunner.class)
public class BoardRulesTest {

	private static Board board(int type, long seed) {
		GameSettings gs = new GameSettings(new Random(seed));
		gs.setBoardType(type);
		Board b = new Board(gs, 0);
		b.resetShips();
		assertTrue(b.placeRandomly());
		return b;
	}

	private static Ship shipOfLength(Board b, int length) {
		for (Object o : b.ships) if (((Ship) o).length == length) return (Ship) o;
		throw new AssertionError("no ship of length " + length);
	}

	private static Set<Integer> cellsOf(Board b, Ship s) {
		Set<Integer> set = new HashSet<>();
		Point2 p = new Point2(s.getPosition());
		for (int i = 0; i < s.length; i++, b.getLayout().move(p, s.direction)) set.add(b.cellIndexOf(p));
		return set;
	}

	@Test
	public void hexAndSquareStepping() {
		HexBoard hex = new HexBoard(8, 5, new Object[40]);
		Point2 p = new Point2(3, 2);
		hex.move(p, 1);
		assertEquals(4, p.getX()); assertEquals(1, p.getY()); // odd column: up-right goes a row up
		p.set(2, 2);
		hex.move(p, 1);
		assertEquals(3, p.getX()); assertEquals(2, p.getY()); // even column: same row
		assertFalse(hex.isInside(2, 4)); // the bottom row holds only odd columns
		assertTrue(hex.isInside(3, 4));
		SquareBoard square = new SquareBoard(10, 10, new Object[100]);
		for (CellGrid g : new CellGrid[] {hex, square})
			for (int d = 0; d < g.sideCount(); d++) {
				p.set(3, 2);
				g.move(p, d, 2);
				assertNotEquals(3 * 100 + 2, p.getX() * 100 + p.getY());
				g.move(p, g.opposite(d), 2);
				assertEquals(3, p.getX()); assertEquals(2, p.getY());
				assertEquals((d + 1) % g.sideCount(), g.nextDirection(d));
			}
		// a ship's cells and the ring around it
		Ship s = new Ship(3);
		s.row = 2; s.col = 1; s.direction = 2;
		hex.setShip(s);
		int n = 0;
		for (GridIterator it = hex.getIterator(); it.hasNext(); n++) it.next();
		assertEquals(3, n);
		hex.setShip(null);
		Ship one = new Ship(1);
		one.row = 3; one.col = 2;
		square.setShip(one);
		n = 0;
		for (GridIterator it = square.getRingIterator(); it.hasNext(); it.next()) n++;
		square.setShip(null);
		assertEquals(8, n);
	}

	@Test
	public void placementKeepsShipsApartAndAnOverlappingDumpIsRefused() {
		for (int type : new int[] {6, 7}) {
			Board b = board(type, 5);
			assertTrue(b.isFleetComplete());
			assertEquals(10, b.getShipCount());
			Set<Integer> taken = new HashSet<>();
			for (Object o : b.ships) {
				Ship s = (Ship) o;
				assertTrue(b.fitsOnBoard(s));
				// with the safe zone no cell next to a ship holds another ship
				for (int c : cellsOf(b, s)) {
					Point2 at = new Point2(), q = new Point2();
					b.fillPosition(c, at);
					for (int d = 0; d < b.getLayout().sideCount(); d++) {
						q.set(at);
						b.getLayout().move(q, d);
						if (b.isInside(q) && b.cells[b.cellIndexOf(q)].ship != null)
							assertEquals(s, b.cells[b.cellIndexOf(q)].ship);
					}
				}
				for (int c : cellsOf(b, s)) assertTrue(taken.add(c));
			}
		}
		// the second ship put on the first one's anchor cell (bytes 8 and 10, two letters each)
		Board b = board(6, 7);
		char[] dump = b.encodeBoard().toCharArray();
		assertTrue(new Board(b.getSettings(), 0).loadBoard(new String(dump)));
		dump[20] = dump[16]; dump[21] = dump[17];
		assertFalse(new Board(b.getSettings(), 0).loadBoard(new String(dump)));
	}

	@Test
	public void hitSunkAndNearMarks() {
		Board b = board(6, 11);
		Ship two = shipOfLength(b, 2);
		Integer[] cells = cellsOf(b, two).toArray(new Integer[0]);
		b.shoot(cells[0]);
		assertTrue(b.lastShotHit());
		assertEquals(2, two.state);
		assertTrue(b.hasDamagedShip());
		assertEquals((int) cells[0], b.findDamagedShot());
		b.shoot(cells[1]);
		assertTrue(two.isSunk());
		assertTrue(b.isSunkAt(cells[1]));
		// the ring around a sunk ship is marked and no longer a target
		b.getLayout().setShip(two);
		int ring = 0;
		for (GridIterator it = b.getLayout().getRingIterator(); it.hasNext();) {
			it.next();
			Point2 q = it.position();
			if (!b.isInside(q)) continue;
			assertTrue(b.cells[b.cellIndexOf(q)].isNearShip());
			assertFalse(b.cells[b.cellIndexOf(q)].isShootable(false));
			ring++;
		}
		b.getLayout().setShip(null);
		assertTrue(ring > 0);
		int turns = b.turns;
		for (int i = 0; i < b.cells.length; i++)
			if (b.cells[i].ship == null && b.cells[i].isShootable(false)) { b.shoot(i); break; }
		assertFalse(b.lastShotHit());
		assertEquals(turns + 1, b.turns);
		assertFalse(b.allShipsSunk());
	}

	@Test
	public void scoring() {
		Board b = board(6, 3);
		// a first shot on a one-cell ship: 20 for the hit and a lucky bonus of 25
		b.shoot(cellsOf(b, shipOfLength(b, 1)).iterator().next());
		assertEquals(20, b.getStats().stats.points);
		assertEquals(25, b.getStats().stats.score);
		assertEquals(1, b.getStats().stats.luckyCount);
		for (int i = 0; i < b.cells.length; i++)
			if (b.cells[i].ship == null && b.cells[i].isShootable(false)) { b.shoot(i); break; }
		// the miss ends the round: its stats go to the totals
		assertEquals(20, b.getStats().points);
		assertEquals(25, b.getStats().score);
		assertEquals(0, b.getStats().stats.points);
		ScoreTracker t = b.refreshStats();
		assertEquals(50, t.accuracy);
		// from the threshold (50% with the normal fleet): (accuracy - 50) * 4, twice that with fewer misses than hits
		t.scoreAccuracy(8, 10);
		assertEquals(240, t.accuracyBonus);
		t.scoreAccuracy(7, 10);
		assertEquals(160, t.accuracyBonus);
		t.scoreAccuracy(4, 10);
		assertEquals(0, t.accuracyBonus);
		// the stats are stored as text and read back
		ScoreTracker back = new Board(b.getSettings(), 0).getStats();
		assertTrue(back.deserialize(b.getStats().toString()));
		assertEquals(b.getStats().toString(), back.toString());
		assertEquals(20, back.points);
		// two games at 55% average 55%
		GameResults results = new GameResults();
		ScoreStats game = new ScoreStats();
		game.accuracy = 55;
		results.merge(game, 0, 0, 0, false);
		results.merge(game, 0, 0, 0, false);
		assertEquals(55, results.accuracy);
	}

	@Test
	public void aBoardDumpLoadsBack() {
		for (int type : new int[] {6, 7}) {
			Board b = board(type, 21);
			for (int i = 0, shots = 0; i < b.cells.length && shots < 12; i++)
				if (b.cells[i].isShootable(false)) { b.shoot(i); shots++; }
			String dump = b.encodeBoard();
			assertTrue(dump.startsWith("GCGDACAA"));
			Board copy = new Board(b.getSettings(), 0);
			assertTrue(copy.loadBoard(dump));
			assertEquals(dump, copy.encodeBoard());
			assertEquals(b.turns, copy.turns);
			assertEquals(b.hits, copy.hits);
			assertEquals(b.getStats().toString(), copy.getStats().toString());
			assertTrue(copy.isSameGame(dump));
			// a dump cut short, by a shot or by half a byte, is refused
			assertFalse(copy.loadBoard(dump.substring(0, dump.length() - 2)));
			assertFalse(copy.loadBoard(dump.substring(0, dump.length() - 1)));
			// into a board of the other type: the dump's type rules, the hex bottom row included
			Board other = board(13 - type, 1);
			assertTrue(other.loadBoard(dump));
			assertEquals(type == 7, other.cells[other.cells.length - other.width].isBlocked());
		}
		// a refused dump leaves the listeners told of later shots
		Board b = board(6, 21);
		int[] events = {0};
		b.addListener(x -> events[0]++);
		assertFalse(b.loadBoard("AAAAAAAAAAAAAAAA"));
		b.shoot(0);
		assertEquals(1, events[0]);
	}

	@Test
	public void anAnimationStoppedAsTheTickerEndsItEndsOnce() throws InterruptedException {
		AnimatedSprite s = new AnimatedSprite(FrameTicker.getInstance(), R.drawable.sprites, R.xml.board_animations,
				RuntimeEnvironment.getApplication(), 1, 1);
		int[] ends = {0};
		Thread[] ticker = {null};
		RuntimeException[] tickFault = {null};
		s.playAnimation("iLucky", () -> {
			ends[0]++;
			// the ticker thread reaches the last frame meanwhile
			ticker[0] = new Thread(() -> { try { s.tick(2000); } catch (RuntimeException e) { tickFault[0] = e; } });
			ticker[0].start();
			try { ticker[0].join(500); } catch (InterruptedException e) { }
		});
		s.stop();
		ticker[0].join(5000);
		assertEquals(1, ends[0]);
		assertNull(tickFault[0]); // the tick found the animation cleared between its check and its use
	}
}
