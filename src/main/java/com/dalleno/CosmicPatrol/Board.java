/*
 * Holds one player's fleet on a grid of BoardCell objects and runs placement, selection, shooting,
 * ship jumps and persistence on it. resetBoard sizes the cell array and builds a CellGrid layout
 * with two shared iterators: after layout.setShip(ship) one walks the cells under that ship and
 * the other the ring around it, and every walk here sits between setShip(ship) and setShip(null).
 * linkShip and unlinkShip tie ships to cells, and placement, selection and jump call them in
 * pairs; linkShip throws rather than let a cell reference a second ship. shoot records each shot,
 * updates hit counts, ship states and scores, then notifies ShipListener observers. writeBoard and
 * readBoard turn the fleet and shot list into bytes, and encodeBoard and loadBoard carry those
 * bytes as letters.
 */
package com.dalleno.CosmicPatrol;

import android.graphics.Point;
import android.util.Log;

import com.dalleno.board.CellGrid;
import com.dalleno.board.GridIterator;
import com.dalleno.board.HexBoard;
import com.dalleno.board.Point2;
import com.dalleno.board.SquareBoard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

public class Board {
	private static final String TAG = Board.class.getSimpleName();

	protected CellGrid layout = null;
	private GridIterator shipCellIter = null;
	private GridIterator extCellIter = null;
	protected int width = 0;
	protected int height = 0;
	protected int cellCount = 0;
	/**
	 * Parallel to shipSizes: one ship of size 4, two of 3, three of 2 and four of 1, ten ships in
	 * all; resetShips raises each size by one when settings.armada is 0.
	 */
	protected final int[] shipCounts = new int[] { 1, 2, 3, 4 };
	protected final int[] shipSizes = new int[] { 4, 3, 2, 1 };
	protected final int fleetSize = 10;
	protected int side = 1;
	protected Random random;
	protected int turns;
	protected int hits;
	protected int destroyedShips;
	protected Ship selectedShip;
	/**
	 * ShipPair copies of each ship the current selection moved, used by restoreSelection to undo
	 * it.
	 */
	protected Vector selectionBackup;
	/**
	 * Row-major: the cell at x,y has index y * width + x.
	 */
	protected BoardCell[] cells;
	/**
	 * Filled by recomputeFreeCells: -1 for cells under or around a ship or already marked,
	 * otherwise the longest free run through the cell; jump reads it.
	 */
	protected byte[] freeCounts;
	protected int maxFree;
	/**
	 * Set by jump or applyJump as "from,to,direction" with the cell indices of the old and new
	 * anchors; while non-null it blocks further jumps until consumeJumpMessage clears it.
	 */
	protected String pendingJump;
	/**
	 * Cell indices in shot order; readBoard replays them and updateClearShoot reads them by
	 * position.
	 */
	protected Vector shotIndices;
	protected Vector ships;
	/**
	 * Ships lifted by applySelection because they overlap, or when revealed touch, the selected
	 * ship, waiting for placeRandomly to place them again.
	 */
	protected Vector pendingShips;
	/**
	 * readBoard turns this off while it replays shots, so listeners get one event at the end.
	 */
	protected boolean notifyEnabled;
	private Vector listeners;
	/**
	 * Scratch points reused across methods; each user overwrites them before reading, and
	 * fitsOnBoard overwrites scratchPos.
	 */
	protected Point2 scratchPos;
	protected Point2 scratchPos2;
	protected Point2 scratchPos3;
	private ScoreTracker stats;
	protected GameSettings settings;
	protected String logPrefix;
	/**
	 * Cell index whose shot mark updateClearShoot last removed, or -1; a hit resets it.
	 */
	private int clearShootIndex;
	/**
	 * Position in shotIndices of the last miss cleared by updateClearShoot, so the next scan
	 * starts after it.
	 */
	private int lastMissIndex;

	public Board(GameSettings pSettings, int side) {
		scratchPos = new Point2();
		scratchPos2 = new Point2();
		scratchPos3 = new Point2();
		settings = null;
		logPrefix = null;
		cells = null;
		pendingShips = new Vector();
		selectionBackup = new Vector();
		listeners = new Vector();
		clearShootIndex = -1;
		lastMissIndex = -1;
		this.side = 1;
		random = new Random(System.currentTimeMillis()
				* (this.side != 0 ? 329 : 13));
		this.side = side;
		turns = 0;
		hits = 0;
		destroyedShips = 0;
		selectedShip = null;
		cells = null;
		freeCounts = null;
		maxFree = 0;
		pendingJump = null;
		shotIndices = null;
		ships = new Vector();
		notifyEnabled = true;
		stats = null;
		settings = null;
		// resetBoard replaces the null fields above with arrays sized from the settings and builds
		// the layout.
		resetBoard(pSettings);
	}

	public final void setLogPrefix(String prefix) {
		logPrefix = prefix;
	}

	/**
	 * Rebuilds every size-dependent structure from the settings: cell array, free counts, shot
	 * list and a new ScoreTracker, then the layout and its iterators. readBoard calls it again
	 * when a stored board has another type or size, which drops the old cells and every link held
	 * in them.
	 */
	private void resetBoard(GameSettings pSettings) {
		Log.d(TAG, (new StringBuilder("ResetGS ")).append(pSettings).toString());
		settings = pSettings;
		width = pSettings.boardWidth;
		height = pSettings.boardHeight;
		cellCount = width * height;
		cells = new BoardCell[cellCount];
		freeCounts = new byte[cellCount];
		// Initial capacity is one entry per cell, growing by half that when exceeded.
		shotIndices = new Vector(cellCount, cellCount / 2);
		stats = new ScoreTracker(settings);
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new BoardCell();
			freeCounts[i] = 0;
		}

		// The layout receives this cells array, and its iterators are cast to BoardCell
		// throughout.
		layout = createLayout();
		shipCellIter = layout.getIterator();
		extCellIter = layout.getRingIterator();
	}

	/**
	 * applySelection also calls this to get a second grid over the same cells, with iterators of
	 * its own.
	 */
	private CellGrid createLayout() {
		if (settings.isBoardSix())
			return new SquareBoard(width, height, cells);
		if (settings.isBoardSeven())
			return new HexBoard(width, height, cells);
		else
			throw new RuntimeException("Unknown board type");
	}

	/**
	 * Accepts another board only if both have ships, their turn counts differ by at most one (5
	 * against 6 passes, 5 against 7 fails) and their first ships have the same length, which
	 * depends on the armada setting used in resetShips.
	 */
	final boolean isCompatible(Board board) {
		int i = turns - board.turns;
		if (ships.isEmpty() || board.ships.isEmpty() || i < -1 || i > 1) {
			// Counts how many of the two ship lists are empty, only to pick which reason to log.
			int j = (ships.isEmpty() ? 1 : 0) + (board.ships.isEmpty() ? 1 : 0);
			if (j != 0)
				Log.e(TAG, (new StringBuilder(
						"incompatible boards | valid ships ")).append(
						!ships.isEmpty()).append(" vs ").append(
						board.ships.isEmpty() ? false : true).toString());
			else
				Log.e(TAG, (new StringBuilder(
						"incompatible boards | turn count ")).append(turns)
						.append(" vs ").append(board.turns).toString());
			return false;
		}
		int k = ((Ship) ships.elementAt(0)).length;
		int l = ((Ship) board.ships.elementAt(0)).length;
		if (k != l) {
			Log.e(TAG, (new StringBuilder("incompatible boards | armada "))
					.append(((Ship) ships.elementAt(0)).length).append(" vs ")
					.append(((Ship) board.ships.elementAt(0)).length)
					.toString());
			return false;
		} else {
			return true;
		}
	}

	final boolean isPrimary() {
		return side == 1;
	}

	final GameSettings getSettings() {
		return settings;
	}

	final CellGrid getLayout() {
		return layout;
	}

	/**
	 * Rebuilds the ten ships as new Ship objects in size order and drops any selection state. With
	 * armada 0 the sizes become 5, 4, 3, 2 instead of 4, 3, 2, 1.
	 */
	protected final void resetShips() {
		selectedShip = null;
		ships.clear();
		pendingShips.clear();
		selectionBackup.clear();
		for (int i = 0; i < shipCounts.length; i++) {
			int j = shipSizes[i];
			if (settings.armada == 0)
				j++;
			for (int k = 0; k < shipCounts[i]; k++)
				ships.add(new Ship(j));

		}

	}

	public final void addListener(ShipListener boardobserver) {
		listeners.add(boardobserver);
	}

	/**
	 * Row-major index for column i and row j; with width 10, (3,2) gives 23. Throws instead of
	 * returning an index outside the layout.
	 */
	private int cellIndex(int i, int j) {
		if (layout.isInside(i, j))
			return j * width + i;
		else
			throw new RuntimeException((new StringBuilder(
					"cell-pos out of range! ")).append(i).append(",").append(j)
					.toString());
	}

	final int cellIndexOf(Point2 point2) {
		if (isInside(point2))
			return point2.getY() * width + point2.getX();
		else
			throw new RuntimeException(
					(new StringBuilder("cell-pos out of range! "))
							.append(point2).toString());
	}

	/**
	 * Inverse of cellIndexOf: index 23 on a width of 10 gives x 3, y 2.
	 */
	final void fillPosition(int i, Point2 point2) {
		if (i < 0 || i >= cellCount)
			throw new RuntimeException(
					(new StringBuilder("index out of range! ")).append(i)
							.toString());
		int j = i % width;
		int k = i / width;
		point2.set(j, k);
	}

	public final int getShotIndex(int i) {
		return ((Integer) shotIndices.elementAt(i)).intValue();
	}

	/**
	 * Looks at the newest shot only.
	 */
	public final boolean lastShotHit() {
		if (shotIndices.isEmpty())
			return false;
		else
			return cells[((Integer) shotIndices.lastElement()).intValue()]
					.hasShip();
	}

	public final boolean hasDamagedShip() {
		for (Iterator iterator = ships.iterator(); iterator.hasNext();) {
			Ship ship = (Ship) iterator.next();
			// shoot sets state 2 after a ship's first hit while it is not yet sunk.
			if (ship.state == 2)
				return true;
		}

		return false;
	}

	/**
	 * Walks shots from newest to oldest and returns the cell index of the latest one that lies on
	 * a ship in state 2, hit but not sunk, or -1.
	 */
	public final int findDamagedShot() {
		for (int i = shotIndices.size() - 1; i >= 0; i--) {
			int j = ((Integer) shotIndices.elementAt(i)).intValue();
			BoardCell cell = cells[j];
			Ship ship = cell.ship;
			if (ship != null && ship.state == 2)
				return j;
		}

		return -1;
	}

	/**
	 * findFreeCell draws a random rank among the cells this counts.
	 */
	private int countFreeCells() {
		int i = 0;
		for (int j = 0; j < cells.length; j++)
			if (!cells[j].isMarked())
				i++;

		return i;
	}

	public final int getShipCount() {
		return ships.size();
	}

	/**
	 * Mode one only: the index of the first intact ship, or -1 when there is none or a jump
	 * message is still pending.
	 */
	public final int findJumpableShip() {
		if (!settings.isModeOne() || pendingJump != null)
			return -1;
		for (int i = 0; i < ships.size(); i++)
			if (((Ship) ships.elementAt(i)).state == 1)
				return i;
		return -1;
	}

	/** The ship that the pending jump message moved, or null. */
	public final Ship getJumpedShip() {
		if (pendingJump == null)
			return null;
		// The second field is the new anchor's cell index, where the moved ship now lies.
		return cells[Integer.parseInt(pendingJump.split(",")[1])].ship;
	}

	public final int countIntactShips() {
		int i = 0;
		for (Iterator iterator = ships.iterator(); iterator.hasNext();) {
			Ship ship = (Ship) iterator.next();
			if (ship.state == 1)
				i++;
		}

		return i;
	}

	/**
	 * Starts at a random direction and tries each direction once in nextDirection order, counting
	 * unmarked inside cells until the edge or a marked cell. Only a strictly longer run replaces
	 * the best, so ties keep the earlier direction and, if every run is zero, the random start is
	 * returned.
	 */
	public final int findBestDirection(Point2 point2) {
		Point2 probe = new Point2();
		int dir = random.nextInt(layout.sideCount());
		int bestRun = 0;
		int bestDir = dir;
		for (int l = 0; l < layout.sideCount(); l++) {
			int run = 0;
			probe.set(point2);
			do {
				layout.move(probe, dir);
				if (!isInside(probe))
					break;
				if (cells[cellIndexOf(probe)].isMarked())
					break;
				run++;
			} while (true);
			if (run > bestRun) {
				bestRun = run;
				bestDir = dir;
			}
			dir = layout.nextDirection(dir);
		}

		return bestDir;
	}

	/**
	 * Returns a random unmarked cell index, or -1 only when no cell is unmarked. With a stride of
	 * 1, l picks the l-th unmarked cell in index order. With flag set where isBoardSix holds, the
	 * stride is the even part of the first placed ship's length (5 gives 4, 3 gives 2), and i
	 * chooses the starting offset. Within this class it is called with false and 0.
	 */
	final int findFreeCell(boolean flag, int i) {
		int j = countFreeCells();
		if (j > 0) {
			byte byte0 = 1;
			for (Iterator iterator = ships.iterator(); iterator.hasNext();) {
				Ship ship = (Ship) iterator.next();
				if (ship.isPlaced()) {
					byte0 = ship.length;
					break;
				}
			}

			int k = 1;
			if (settings.isBoardSix() && flag && byte0 > 1)
				k = byte0 & 0xe;
			int l = random.nextInt(j);
			int k1 = i % k;
			if (DebugFlags.verbose && DebugFlags.extended)
				Log.d(TAG, (new StringBuilder("RndCell: ")).append(l).append(
						", step: ").append(k).toString());
			// scan with a stride, halving it until an unmarked cell is found
			while (k > 0) {
				// Skip l / k unmarked candidates on this pass; if the pass holds fewer, the last
				// one seen is returned.
				int l1 = l / k;
				int j1 = -1;
				for (int k2 = k1; k2 < cellCount; k2 += k) {
					int i3;
					// With a stride, each row's column is shifted by row % k, staggering the
					// sampled cells: with width 10 and k 2, position 12 is row 1 and maps to
					// column (1 + 12) % 10 = 3, index 13.
					if (k > 1) {
						int k4 = k2 / width;
						int l4 = (k4 % k + k2) % width;
						i3 = k4 * width + l4;
					} else {
						i3 = k2;
					}
					if (!cells[i3].isMarked()) {
						if (l1 == 0)
							return i3;
						l1--;
						j1 = i3;
					}
				}

				if (j1 >= 0)
					return j1;
				// Halving a positive stride always reaches 1, and that pass visits every cell;
				// since j > 0 an unmarked cell exists, so it returns.
				k /= 2;
				k1 /= 2;
			}
		}
		Log.e(TAG, (new StringBuilder("Cannot find unmarked cell, cnt: "))
				.append(j).toString());
		dumpBoard(true);
		return -1;
	}

	/**
	 * A new Vector holding the same Ship objects, so reordering it leaves the board's list alone
	 * while changes to the ships are seen by both.
	 */
	final Vector copyShips() {
		Vector vector = new Vector(10);
		vector.addAll(ships);
		return vector;
	}

	protected final boolean isInside(Point2 point2) {
		return layout.isInside(point2);
	}

	/**
	 * Returns the shift that brings an outside point back within width and height: x -2 gives +2,
	 * and x 12 with width 10 gives -3, landing on column 9. If the shifted point is still outside
	 * the layout, y is reduced by one more.
	 */
	private Point boardOffset(Point2 point2) {
		Point point = new Point(0, 0);
		if (point2.getX() < 0)
			point.x = -point2.getX();
		else if (point2.getX() >= width)
			point.x = -(point2.getX() - (width - 1));
		if (point2.getY() < 0)
			point.y = -point2.getY();
		else if (point2.getY() >= height)
			point.y = -(point2.getY() - (height - 1));
		if (!layout.isInside(point2.getX() + point.x, point2.getY() + point.y))
			point.y--;
		return point;
	}

	final boolean isFleetComplete() {
		// Ten is the total of shipCounts built by resetShips.
		return ships.size() == 10;
	}

	/**
	 * Each listener gets onFleetEvent with this board; nothing is sent while notifyEnabled is
	 * false.
	 */
	protected final void notifyListeners() {
		if (!notifyEnabled)
			return;
		if (DebugFlags.logging)
			Log.d(TAG, (new StringBuilder(
					"Notify board-core state changed for ")).append(
					listeners.size()).append(" listeners").toString());
		for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
			ShipListener boardobserver = (ShipListener) iterator.next();
			boardobserver.onFleetEvent(this);
		}

	}

	/**
	 * Writes the board with writeBoard and spells each byte as two letters from A to P, high
	 * nibble first, so 0x3C becomes DM. Returns null on an IOException; if the fleet is incomplete
	 * writeBoard writes nothing and no letters are produced.
	 */
	protected final String encodeBoard() {
		String s = null;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(
					256);
			DataOutputStream out = new DataOutputStream(
					buffer);
			writeBoard(out);
			byte[] bytes = buffer.toByteArray();
			ByteArrayOutputStream letters = new ByteArrayOutputStream(
					512);

			// each nibble becomes a letter 'A'..'P'
			for (int i = 0; i < bytes.length; i++) {
				byte value = bytes[i];
				int j = 0xf & value >>> 4;
				int k = 0xf & value;
				letters.write(65 + j);
				letters.write(65 + k);
			}

			s = letters.toString();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
			Log.e(TAG, "failed to encode board dump");
		}
		return s;
	}

	/**
	 * Stores the fleet only when all ten ships exist, and returns whether it did. Layout: two
	 * marker bytes, format 2 and 0, armada, side, a short packing type, width and height, then for
	 * each ship its anchor cell index and a byte of length << 4 plus direction, then the shot
	 * count and one byte per shot index.
	 */
	final boolean writeBoard(DataOutputStream dataoutputstream)
			throws IOException {
		boolean flag = false;
		if (isFleetComplete()) {
			// A selection leaves its ship unlinked and maybe moved, so it is undone first and the
			// committed positions are stored.
			if (selectedShip != null) {
				Log.w(TAG, "Store board, force restoreSelectionBackup()!");
				restoreSelection();
			}
			if (DebugFlags.logging)
				Log.d(TAG, (new StringBuilder("Store board, ")).append(width)
						.append("x").append(height).append(", of type: ")
						.append(settings.boardType).append(", hits: ").append(
								shotIndices.size()).append(", turn: ").append(
								turns).toString());
			dataoutputstream.writeByte(98);
			dataoutputstream.writeByte(99);
			dataoutputstream.writeByte(2);
			dataoutputstream.writeByte(0);
			dataoutputstream.writeByte(settings.armada);
			dataoutputstream.writeByte(side);
			// Width and height get five bits each; type 6 at 10 by 10 packs to 6144 + 320 + 10 =
			// 6474.
			dataoutputstream.writeShort((short) ((settings.boardType << 10)
					+ (settings.boardWidth << 5) + settings.boardHeight));
			for (Iterator iterator = ships.iterator(); iterator.hasNext();) {
				Ship ship = (Ship) iterator.next();
				if (DebugFlags.logging)
					Log.d(TAG, (new StringBuilder("Store ship: ")).append(ship)
							.toString());
				// Ship row serves as the x coordinate here, matching readBoard and restoreJump.
				scratchPos.set(ship.row, ship.col);
				dataoutputstream.writeByte(cellIndexOf(scratchPos));
				int i = ship.length << 4;
				dataoutputstream.writeByte(i + ship.direction);
			}

			// write keeps only the low byte of the count.
			dataoutputstream.write(shotIndices.size());
			for (int j = 0; j < shotIndices.size(); j++)
				dataoutputstream
						.writeByte(((Integer) shotIndices.elementAt(j))
								.intValue());

			dataoutputstream.flush();
			flag = true;
		}
		return flag;
	}

	/**
	 * Clears shots, counters, ships and cells, then checks the markers, accepts formats 1.1 and
	 * 2.0, and rejects another armada or a side other than 0 or 1. Format 1.1 carries no size
	 * short and is read as 10 by 10 of type 6. Ships are read in the order resetShips built them,
	 * each checked with canPlaceShip and linked; the shots are then replayed through shoot so
	 * hits, turns and scores are rebuilt.
	 */
	final boolean readBoard(DataInputStream in)
			throws IOException {
		turns = 0;
		hits = 0;
		destroyedShips = 0;
		shotIndices.clear();
		clearShootIndex = -1;
		lastMissIndex = -1;
		// Recreates the ships so the ship records below fill the ten new ships in order.
		resetShips();
		BoardCell acell[] = cells;
		int i = acell.length;
		for (int j = 0; j < i; j++) {
			BoardCell cell = acell[j];
			cell.clear();
			cell.ship = null;
		}

		maxFree = 0;
		byte mark1 = in.readByte();
		byte mark2 = in.readByte();
		byte formatMajor = in.readByte();
		byte formatMinor = in.readByte();
		if (mark1 != 98 || mark2 != 99) {
			Log.e(TAG, "cannot restore: file is broken!");
			return false;
		}
		if (formatMajor != 1 || formatMinor != 1) {
			if (formatMajor != 2 || formatMinor != 0) {
				Log.e(TAG, "cannot restore: board type is outdated!");
				return false;
			}
		}
		byte armada = in.readByte();
		if (armada != settings.armada) {
			Log.e(TAG,
					"cannot restore: board is incompatible to the current settings!");
			return false;
		}
		side = in.readByte();
		if (side == 1 || side == 0) {
			int storedWidth = 10;
			int storedHeight = 10;
			int storedType = 6;
			boolean resize = false;
			if (formatMajor >= 2) {
				// packed as type(bits 10+), width(5 bits), height(5 bits)
				int packed = in.readShort();
				storedType = packed >>> 10;
				if (storedType != 7 && storedType != 6) {
					Log.e(TAG, "cannot restore: board_type is invalid.");
					return false;
				}
				storedWidth = 0x1f & packed >>> 5;
				storedHeight = packed & 0x1f;
				if (storedWidth < 8 || storedHeight < 8) {
					Log.e(TAG, "cannot restore: board dimension is invalid");
					return false;
				}
			}
			// A stored type or size that differs is written into the shared settings object, and
			// resetBoard then rebuilds the board for it.
			if (storedType != settings.boardType) {
				if (DebugFlags.logging)
					Log.w(TAG,
							(new StringBuilder("Override board type "))
									.append(settings.boardType).append(" with ")
									.append(storedType).toString());
				settings.boardType = storedType;
				resize = true;
			}
			if (storedWidth != settings.boardWidth || storedHeight != settings.boardHeight) {
				if (DebugFlags.logging)
					Log.w(TAG,
							(new StringBuilder("Override board dimension "))
									.append(settings.boardWidth).append("x")
									.append(settings.boardHeight).append(
											" with ").append(storedWidth).append("x")
									.append(storedHeight).toString());
				settings.boardWidth = storedWidth;
				settings.boardHeight = storedHeight;
				resize = true;
			}
			if (resize)
				resetBoard(settings);
			// On board type 7, the even columns of the bottom row are blocked before the ships.
			if (settings.boardType == 7) {
				int k = settings.boardWidth;
				int l = (settings.boardHeight - 1) * k;
				int j1 = 0;
				do {
					if (j1 >= settings.boardWidth)
						break;
					if ((j1 & 1) == 0) {
						cells[l + j1].block();
						freeCounts[l + j1] = 0;
					}
					j1++;
				} while (true);
			}
			if (DebugFlags.logging)
				Log.d(TAG, "Restore board: " + storedWidth + "x" + storedHeight + ", type: "
						+ storedType);
			for (Iterator iterator = ships.iterator(); iterator.hasNext();) {
				Ship ship = (Ship) iterator.next();
				fillPosition(in.readByte(), scratchPos);
				ship.setPosition(scratchPos);
				int shipByte = in.readByte();
				// Format 1 packs the length above two direction bits, format 2 above four.
				if (formatMajor < 2) {
					ship.length = (byte) (shipByte >>> 2);
					ship.direction = (byte) (shipByte & 3);
				} else {
					ship.length = (byte) (shipByte >>> 4);
					ship.direction = (byte) (shipByte & 0xf);
				}
				if (DebugFlags.logging)
					Log.d(TAG, (new StringBuilder("Restore ship: ")).append(
							ship).toString());
				if (!canPlaceShip(ship)) {
					Log.e(TAG,
							(new StringBuilder("cannot restore: cannot place ship "))
									.append(ship.toString()).toString());
					return false;
				}
				linkShip(ship);
			}

			byte shotCount = in.readByte();
			int shot = 0;
			do {
				if (shot >= shotCount)
					break;
				byte shotIndex = in.readByte();
				// readByte is signed, so the lower bound is checked as well as cellCount.
				if (shotIndex < 0 || shotIndex >= cellCount) {
					Log.e(
							TAG,
							(new StringBuilder(
									"cannot restore: hit index out of range! "))
									.append(shotIndex).toString());
					return false;
				}
				// Listeners are muted for each replayed shot and told once at the end.
				notifyEnabled = false;
				shoot(shotIndex);
				notifyEnabled = true;
				shot++;
			} while (true);
			if (!isFleetComplete())
				return false;
			if (DebugFlags.logging)
				Log.d(TAG, (new StringBuilder("Restore board, ")).append(width)
						.append("x").append(height).append(", hits: ").append(
								shotIndices.size()).append(", turn: ").append(
								turns).toString());
			notifyListeners();
			return true;
		} else {
			Log.e(TAG, "cannot restore: boardOf is invalid.");
			return false;
		}
	}

	/**
	 * Reverses encodeBoard: each pair of letters becomes one byte, so "DM" gives 0x3C. Returns
	 * false for null, a failed read or an I/O exception, such as a string that ends early.
	 */
	final boolean loadBoard(String s) {
		boolean flag = false;
		if (s != null) {
			byte letters[] = s.getBytes();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(
					256);
			for (int i = 0; i + 1 < letters.length;) {
				int j = letters[i];
				int k = letters[i + 1];
				buffer.write((j - 65 << 4) + (k - 65));
				i += 2;
			}

			ByteArrayInputStream bytes = new ByteArrayInputStream(
					buffer.toByteArray(), 0, buffer
							.size());
			try {
				if (!readBoard(new DataInputStream(bytes)))
					return flag;
				flag = isFleetComplete();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException ioexception) {
				ioexception.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * Loads the string into a temporary primary board that shares these settings, so a stored size
	 * or type that differs is also written into the settings used here. The game matches when the
	 * boards are compatible, hold the same number of shots, have pairwise equal ships by sameAs,
	 * and pass the position-by-position comparison of shot entries.
	 */
	final boolean isSameGame(String s) {
		boolean flag = false;
		Board board = new Board(settings, 1);
		if (board.loadBoard(s) && isCompatible(board)
				&& shotIndices.size() == board.shotIndices.size()) {
			for (int i = 0; i < ships.size(); i++) {
				Ship mine = (Ship) ships.elementAt(i);
				Ship theirs = (Ship) board.ships.elementAt(i);
				if (!mine.sameAs(theirs)) {
					Log.e(TAG, (new StringBuilder("not same game @ship ")).append(i).append(", my: ").append(mine).append(", op: ").append(theirs).toString());
					return false;
				}
			}
			for (int j = 0; j < shotIndices.size(); j++)
				if (shotIndices.elementAt(j) != board.shotIndices
						.elementAt(j)) {
					Log.e(TAG, "not same game, differs in hits");
					return false;
				}

			flag = true;
		}
		return flag;
	}

	final boolean isSunkAt(int i) {
		return cells[i].ship != null && cells[i].ship.isSunk();
	}

	/**
	 * shoot counts each sinking once in destroyedShips.
	 */
	final boolean allShipsSunk() {
		return destroyedShips == 10;
	}

	/**
	 * Unlinks every ship in the vector first, then gives each ship up to 20 attempts: a random
	 * unmarked cell as anchor, a random direction, then the next direction. When a ship cannot be
	 * placed, flag false returns false with the earlier ships left linked; flag true unlinks all
	 * and starts the whole set again, repeating until every ship fits.
	 */
	private boolean placeShips(Vector vector, boolean flag) {
		boolean retry;
		do {
			retry = false;
			for (Iterator iterator = vector.iterator(); iterator.hasNext();) {
				Ship ship = (Ship) iterator.next();
				if (ship.state != 0)
					unlinkShip(ship);
			}

			for (Iterator iterator = vector.iterator(); iterator.hasNext() && !retry;) {
				Ship ship = (Ship) iterator.next();
				Point2 point2 = new Point2();
				int attempts = 0;
				boolean placed;
				while (true) {
					// findFreeCell returns -1 only when no cell is unmarked, which ends this
					// ship's attempts.
					int k = findFreeCell(false, 0);
					if (k == -1) {
						placed = false;
						break;
					}
					fillPosition(k, point2);
					ship.setPosition(point2);
					ship.direction = layout.randomDirection(random);
					if (canPlaceShip(ship)) {
						placed = true;
						break;
					}
					ship.direction = (byte) layout.nextDirection(ship.direction);
					if (canPlaceShip(ship)) {
						placed = true;
						break;
					}
					if (++attempts == 20) {
						placed = false;
						break;
					}
				}
				if (placed) {
					linkShip(ship);
				} else if (!flag) {
					return false;
				} else {
					// start over with all ships unlinked
					retry = true;
				}
			}
		} while (retry);
		return true;
	}

	/**
	 * Logs one line per row with one character per cell: the ship's index in ships, or a symbol
	 * for empty, shot, near-ship or blocked cells. flag forces output; without it both logging and
	 * verbose must be on.
	 */
	private void dumpBoard(boolean flag) {
		if (flag || DebugFlags.logging && DebugFlags.verbose) {
			int i = 0;
			do {
				if (i >= settings.boardHeight)
					break;
				String s = (new StringBuilder()).append(logPrefix).append(" ")
						.append(i).append(" : ").toString();
				int j = i * settings.boardWidth;
				for (int k = 0; k < settings.boardWidth; k++) {
					int l = j + k;
					BoardCell cell = cells[l];
					if (cell.ship != null)
						s = (new StringBuilder()).append(s).append(
								ships.indexOf(cell.ship)).toString();
					else if (cell.isEmpty())
						s = (new StringBuilder()).append(s).append("\267")
								.toString();
					else if (cell.isShot())
						s = (new StringBuilder()).append(s).append("x")
								.toString();
					else if (cell.isNearShip())
						s = (new StringBuilder()).append(s).append("+")
								.toString();
					else if (cell.isBlocked())
						s = (new StringBuilder()).append(s).append("#")
								.toString();
					else
						s = (new StringBuilder()).append(s).append("?")
								.toString();
				}

				Log.d(TAG, s);
				i++;
			} while (true);
		}
	}

	/**
	 * Allowed only before any shot. With no lifted ships it places the whole fleet and retries
	 * until done; with ships lifted by applySelection it places only those and can report failure.
	 */
	boolean placeRandomly() {
		if (!shotIndices.isEmpty())
			throw new RuntimeException("placeRandomly called on dirty board!");
		boolean flag;
		if (pendingShips.isEmpty())
			flag = placeShips(ships, true);
		else
			flag = placeShips(pendingShips, false);
		notifyListeners();
		return flag;
	}

	/**
	 * Sums, over ships not in state 3, the cells under each ship for which hasShip and isEmpty
	 * both hold.
	 */
	final int countFreePlacements() {
		int i = 0;
		for (Iterator iterator = ships.iterator(); iterator.hasNext();) {
			Ship ship = (Ship) iterator.next();
			if (ship.state != 3) {
				layout.setShip(ship);
				while (shipCellIter.hasNext()) {
					BoardCell cell = (BoardCell) shipCellIter.next();
					if (cell.hasShip() && cell.isEmpty())
						i++;
				}

				layout.setShip(null);
			}
		}

		return i;
	}

	/**
	 * Starts dragging the ship at point2: any earlier selection is undone first, then the ship is
	 * unlinked so its cells read as free while it moves, and a backup is kept for
	 * restoreSelection.
	 */
	public final boolean selectShipAt(Point2 point2) {
		int i = cellIndexOf(point2);
		if (cells[i].ship != null && cells[i].ship.isPlaced()) {
			if (selectedShip != null || !selectionBackup.isEmpty())
				restoreSelection();
			selectedShip = cells[i].ship;
			unlinkShip(selectedShip);
			selectionBackup.add(new ShipPair(selectedShip));
			return true;
		} else {
			return false;
		}
	}

	public final Ship getSelectedShip() {
		return selectedShip;
	}

	public final boolean hasSelection() {
		return selectedShip != null;
	}

	/**
	 * Rotates the selection to the next direction around its middle cell: step (length - 1) / 2
	 * cells from the anchor to the middle, turn, then step back the same count opposite the new
	 * direction to get the new anchor; for length 4 that is one step each way. If the result
	 * leaves the board, the ship is shifted back in.
	 */
	public final boolean moveSelection() {
		if (selectedShip == null) {
			return false;
		} else {
			// rotate around the ship's middle cell
			int i = (selectedShip.length - 1) / 2;
			scratchPos.set(selectedShip.row, selectedShip.col);
			layout.move(scratchPos, selectedShip.direction, i);
			selectedShip.direction = (byte) layout
					.nextDirection(selectedShip.direction);
			layout.move(scratchPos, layout.opposite(selectedShip.direction), i);
			selectedShip.setPosition(scratchPos);
			if (!fitsOnBoard(selectedShip)) {
				Ship ship = selectedShip;
				Point2 point2 = new Point2(ship.getPosition());
				// The far end is length - 1 steps from the anchor; boardOffset gives the shift for
				// that end, which is then added to the anchor.
				if (layout.isInside(point2))
					layout.move(point2, ship.direction,
							ship.length - 1);
				Point point = boardOffset(point2);
				ship.row = ship.row + point.x;
				ship.col = ship.col + point.y;
			}
			return true;
		}
	}

	/**
	 * Shifts point2 in place by the shift from boardOffset.
	 */
	public final void clampToBoard(Point2 point2) {
		Point point = boardOffset(point2);
		int x = point2.getX() + point.x;
		int y = point2.getY();
		point2.set(x, point.y + y);
	}

	/**
	 * Commits the dragged ship. Ships it overlaps, and when isRevealed holds those in its
	 * surrounding ring, are unlinked, backed up and queued in pendingShips; the selected ship is
	 * linked; then placeRandomly gets up to 16 tries to place the queue. On failure every ship
	 * comes back from the backups; either way the selection ends and listeners are told.
	 */
	public final boolean applySelection() {
		boolean flag = false;
		if (DebugFlags.logging)
			Log.d(TAG, (new StringBuilder("applySelection, sel: "))
					.append(selectedShip).toString());
		if (selectedShip == null) {
			return false;
		}
		if (!fitsOnBoard(selectedShip)) {
			throw new RuntimeException(
					"cannot insert ship on invalid coordinates, ship: "
							+ selectedShip);
		} else {
			if (!pendingShips.isEmpty())
				throw new RuntimeException(
						"Another selection modification in progress!");
			// A separate grid keeps this walk apart from the shared iterators, which unlinkShip
			// retargets through layout.setShip inside the loop.
			CellGrid cellgrid = createLayout();
			Iterator iterator = cellgrid.getIterator();
			cellgrid.setShip(selectedShip);
			do {
				if (!iterator.hasNext())
					break;
				BoardCell cell = (BoardCell) iterator.next();
				if (cell.ship != null && cell.ship.state == 1) {
					Ship ship = cell.ship;
					pendingShips.add(ship);
					unlinkShip(ship);
					selectionBackup.add(new ShipPair(ship));
				}
			} while (true);
			cellgrid.setShip(null);
			if (settings.isRevealed()) {
				Iterator ringIterator = cellgrid.getRingIterator();
				cellgrid.setShip(selectedShip);
				do {
					if (!ringIterator.hasNext())
						break;
					BoardCell cell = (BoardCell) ringIterator.next();
					if (cell.ship != null && cell.ship.state == 1) {
						Ship ship = cell.ship;
						pendingShips.add(ship);
						unlinkShip(ship);
						selectionBackup.add(new ShipPair(ship));
					}
				} while (true);
				cellgrid.setShip(null);
			}
			linkShip(selectedShip);
			// Lifted ships are placed in ShipLengthComparator order.
			Collections.sort(pendingShips, new ShipLengthComparator(this));
			if (!pendingShips.isEmpty()) {
				flag = true;
				int i = 0;
				do {
					if (i >= 16)
						break;
					flag = placeRandomly();
					if (flag)
						break;
					i++;
				} while (true);
			} else {
				flag = true;
			}
			if (!flag) {
				restoreSelection();
			} else {
				pendingShips.clear();
				selectionBackup.clear();
			}
			selectedShip = null;
			notifyListeners();
			return flag;
		}
	}

	/**
	 * Undoes a selection: the selected ship and any still-linked lifted ships are unlinked first,
	 * so relinking each backup at its saved place never meets a cell still held by a moved ship.
	 * Throws when there is no selection.
	 */
	protected final void restoreSelection() {
		if (DebugFlags.logging)
			Log.d(TAG, (new StringBuilder("Restore backup, sel: "))
					.append(selectedShip).toString());
		if (selectedShip == null)
			throw new RuntimeException("No selection to restore");
		if (selectedShip.state == 1)
			unlinkShip(selectedShip);
		for (Iterator iterator = pendingShips.iterator(); iterator.hasNext();) {
			Ship ship = (Ship) iterator.next();
			if (ship.state == 1)
				unlinkShip(ship);
		}

		for (Iterator iterator = selectionBackup.iterator(); iterator
				.hasNext();) {
			ShipPair shippair = (ShipPair) iterator.next();
			shippair.ship.copyFrom(shippair.shipCopy);
			linkShip(shippair.ship);
		}

		pendingShips.clear();
		selectionBackup.clear();
		selectedShip = null;
	}

	/**
	 * Records a shot at cell index i; a repeat throws. A hit raises the ship's hit count, moves it
	 * to state 2 or, at full length, state 3, counts hits and sinkings, scores the move and, on a
	 * sinking, marks the ring around the ship when revealed; the round finishes when the tenth
	 * ship sinks. A miss adds a turn, finishes the round and may clear an old miss.
	 */
	protected final void shoot(int i) {
		BoardCell cell = cells[i];
		if (DebugFlags.logging)
			Log.d(TAG, (new StringBuilder("add draw! nr:"))
					.append(shotIndices.size() + 1).append(" at:").append(i)
					.append(", ").append(cell).toString());
		if (DebugFlags.logging)
			Log.d(TAG, (new StringBuilder("        ! destroyedShips:"))
					.append(destroyedShips).append(" freeCells:").append(
							countFreeCells()).toString());
		dumpBoard(false);
		if (cell.isShot())
			throw new RuntimeException("Redundant shoot!");
		shotIndices.add(Integer.valueOf(i));
		cell.markShot();
		if (cell.hasShip()) {
			Ship ship = cell.ship;
			if (ship.hitCount == ship.length)
				throw new RuntimeException(
						"Cannot add hit: Ship is already destroyed!");
			ship.hitCount = (byte) (ship.hitCount + 1);
			if (ship.hitCount == ship.length)
				ship.state = 3;
			else if (ship.state == 1)
				ship.state = 2;
			hits++;
			if (cell.ship.isSunk())
				destroyedShips++;
			stats.scoreMove(this);
			if (cell.ship.isSunk())
				updateCellsAround(cell.ship);
			if (destroyedShips == 10)
				stats.finishRound();
			// A hit cancels any clear-shot index left by an earlier miss.
			clearShootIndex = -1;
		} else {
			turns++;
			stats.finishRound();
			updateClearShoot();
		}
		notifyListeners();
	}

	public final int getClearShootIndex() {
		if (settings.isModeOne())
			return clearShootIndex;
		else
			return -1;
	}

	/**
	 * In mode one, after each even number of shots, once half that count exceeds
	 * GameSettings.persistVersion, the first miss among the first half of the shots, past
	 * lastMissIndex, loses its shot mark and its cell index becomes clearShootIndex. With 8 shots,
	 * positions lastMissIndex + 1 through 3 are searched, and hits are skipped.
	 */
	private void updateClearShoot() {
		if (!settings.isModeOne())
			return;
		clearShootIndex = -1;
		int i = shotIndices.size();
		if ((i & 1) != 0)
			return;
		int j = i / 2;
		if (j <= GameSettings.persistVersion)
			return;
		for (int k = lastMissIndex + 1; k < j; k++) {
			int l = ((Integer) shotIndices.elementAt(k)).intValue();
			BoardCell cell = cells[l];
			if (!cell.hasShip() && cell.isShot()) {
				cells[l].unmarkShot();
				clearShootIndex = l;
				if (DebugFlags.logging)
					Log.d(TAG,
							(new StringBuilder("new clearShootCellIndex: "))
									.append(clearShootIndex).append(
											", missIndex: ").append(k)
									.append(", cell: ").append(cell).toString());
				lastMissIndex = k;
				return;
			}
			if (DebugFlags.logging)
				Log.d(TAG, (new StringBuilder("skip clearShootCellIndex: "))
						.append(l).append(", hitIndex: ").append(k).append(
								", cell: ").append(cell).toString());
		}

	}

	/**
	 * Counts shots that landed on a ship and hands hits and total shots to the tracker; with 4 of
	 * 10 shots on ships it gets 4 and 10.
	 */
	final ScoreTracker refreshStats() {
		int i = 0;
		for (int j = 0; j < shotIndices.size(); j++)
			if (cells[((Integer) shotIndices.elementAt(j)).intValue()].ship != null)
				i++;

		stats.scoreAccuracy(i, shotIndices.size());
		return stats;
	}

	/**
	 * When isRevealed holds, marks every cell in the ring around the sunk ship as near a ship.
	 */
	private void updateCellsAround(Ship ship) {
		if (settings.isRevealed()) {
			layout.setShip(ship);
			for (; shipCellIter.hasNext(); shipCellIter.next())
				;
			if (settings.isRevealed()) {
				for (; extCellIter.hasNext(); ((BoardCell) extCellIter.next())
						.markNearShip())
					;
			}
			layout.setShip(null);
		}
	}

	/**
	 * Steps length cells from the anchor along the direction and fails at the first cell outside
	 * the layout; overwrites scratchPos.
	 */
	protected final boolean fitsOnBoard(Ship ship) {
		scratchPos.set(ship.row, ship.col);
		for (int i = 0; i < ship.length; i++) {
			if (!layout.isInside(scratchPos))
				return false;
			layout.move(scratchPos, ship.direction);
		}

		return true;
	}

	/**
	 * Cells under the selection must hold no ship and be unmarked, and when revealed its ring must
	 * hold no ship; false when nothing is selected. It does not check that the ship fits, so
	 * applyJump calls canPlaceShip first.
	 */
	private boolean isSelectionFree() {
		boolean flag = false;
		if (selectedShip != null) {
			layout.setShip(selectedShip);
			for (flag = true; flag && shipCellIter.hasNext();) {
				BoardCell cell = (BoardCell) shipCellIter.next();
				flag = flag && cell.hasNoShip() && !cell.isMarked();
			}

			if (settings.isRevealed()) {
				for (; flag && extCellIter.hasNext();) {
					BoardCell cell1 = (BoardCell) extCellIter.next();
					flag = flag && cell1.hasNoShip();
				}

			}
			layout.setShip(null);
		}
		return flag;
	}

	/**
	 * The ship must fit, cover no cell linked to a ship and, when revealed, have no ship in its
	 * ring; a ship must be unlinked before this test or its own cells fail it.
	 */
	private boolean canPlaceShip(Ship ship) {
		boolean flag = false;
		if (fitsOnBoard(ship)) {
			layout.setShip(ship);
			for (flag = true; flag && shipCellIter.hasNext();) {
				BoardCell cell = (BoardCell) shipCellIter.next();
				flag = flag && cell.hasNoShip();
			}

			if (settings.isRevealed()) {
				for (; flag && extCellIter.hasNext();) {
					BoardCell cell1 = (BoardCell) extCellIter.next();
					flag = flag && cell1.hasNoShip();
				}

			}
			layout.setShip(null);
		}
		return flag;
	}

	/**
	 * Points every cell under the ship at it and sets state 1; throws when a cell already holds a
	 * ship.
	 */
	private void linkShip(Ship ship) {
		if (DebugFlags.logging)
			Log.v(TAG, (new StringBuilder("link cells under ")).append(ship)
					.toString());
		layout.setShip(ship);
		while (shipCellIter.hasNext()) {
			BoardCell cell = (BoardCell) shipCellIter.next();
			if (!cell.hasNoShip()) {
				Log.e(TAG, (new StringBuilder(
						"Can't link cell, cell ship: ")).append(cell.ship)
						.append(", new: ").append(ship).toString());
				throw new RuntimeException(
						"Can't link cell, cell references other ship!");
			}
			cell.ship = ship;
		}

		ship.state = 1;
		layout.setShip(null);
	}

	/**
	 * Clears the ship from its cells and sets state 0; cells without a ship are skipped, and a
	 * cell holding another ship throws.
	 */
	private void unlinkShip(Ship ship) {
		layout.setShip(ship);
		while (shipCellIter.hasNext()) {
			BoardCell cell = (BoardCell) shipCellIter.next();
			if (cell.ship == null)
				continue;
			if (cell.ship != ship) {
				Log.e(TAG, (new StringBuilder(
						"Can't unlink cell, cell ship: ")).append(cell.ship)
						.append(", param: ").append(ship).toString());
				throw new RuntimeException(
						"Can't unlink cell, cell references other ship!");
			}
			cell.ship = null;
		}

		ship.state = 0;
		layout.setShip(null);
	}

	public final ScoreTracker getStats() {
		return stats;
	}

	/**
	 * Recomputes freeCounts and maxFree for jump. Cells under or around a ship and marked cells
	 * get -1; every other cell gets the longest run of free cells through it along half the
	 * directions, the other half being their opposites. With four sides directions 1 and 2 are
	 * scanned, otherwise sideCount / 2 directions starting at 2.
	 */
	public final void recomputeFreeCells() {
		for (int i = 0; i < freeCounts.length; i++)
			freeCounts[i] = 0;

		maxFree = 0;
		// cells under and around ships are never free
		for (Iterator iterator = ships.iterator(); iterator.hasNext();) {
			Ship ship = (Ship) iterator.next();
			layout.setShip(ship);
			do {
				if (!shipCellIter.hasNext())
					break;
				int k2 = shipCellIter.index();
				freeCounts[k2] = -1;
				shipCellIter.next();
			} while (true);
			for (; extCellIter.hasNext();) {
				extCellIter.next();
				int l2 = extCellIter.index();
				freeCounts[l2] = -1;
			}

			layout.setShip(null);
		}

		dumpFreeCells();
		Point2 point2 = new Point2(0, 0);
		int i = layout.sideCount();
		for (int k = 0; k < height; k++) {
			for (int j1 = 0; j1 < width; j1++) {
				int k1 = width * k + j1;
				if (freeCounts[k1] != -1) {
					if (cells[k1].isMarked()) {
						freeCounts[k1] = -1;
					} else {
						// measure free runs along half of the directions
						int dir;
						if (i == 4)
							dir = 1;
						else
							dir = 2;
						int lastDir = dir + i / 2;
						for (; dir < lastDir; dir++) {
							point2.set(j1, k);
							if (!isInside(point2))
								break;
							// The run counts the start cell, then steps until it leaves the board
							// or reaches a -1, marked or ship cell. Each cell on the run keeps the
							// larger of its value and the run, so a run of 3 leaves all three
							// cells at least 3.
							byte run = 1;
							while (true) {
								layout.move(point2, dir);
								if (!isInside(point2))
									break;
								int k3 = cellIndexOf(point2);
								if (freeCounts[k3] == -1
										|| cells[k3].isMarked()
										|| cells[k3].hasShip())
									break;
								run++;
							}
							point2.set(j1, k);
							for (int l3 = 0; l3 < run; l3++) {
								int i4 = cellIndexOf(point2);
								if (freeCounts[i4] < run)
									freeCounts[i4] = run;
								layout.move(point2, dir);
							}
							if (maxFree < run)
								maxFree = run;
						}
					}
				}
			}
		}
		dumpFreeCells();
	}

	private void dumpFreeCells() {
		if (DebugFlags.logging) {
			Log.d(TAG, "dump free cell counts");
			int i = 0;
			do {
				if (i >= height)
					break;
				String s = (new StringBuilder()).append(logPrefix).append(" ")
						.append(i).append(": ").toString();
				for (int j = 0; j < width; j++) {
					int k = freeCounts[i * width + j];
					s = (new StringBuilder())
							.append(s)
							.append(k != -1 ? Integer.valueOf(k) : "\267")
							.toString();
				}

				Log.d(TAG, s);
				i++;
			} while (true);
		}
	}

	/**
	 * Moves a random ship to a free stretch, using freeCounts and maxFree from the last
	 * recomputeFreeCells. It skips a random number of placed ships, takes the next one no longer
	 * than maxFree, finds a start cell whose free run fits the ship, then tries half the
	 * directions from a random one. Returns the stored "from,to,direction" message, or null when a
	 * jump is pending or no ship or place is found.
	 */
	public final String jump() {
		if (pendingJump != null) {
			Log.e(TAG, (new StringBuilder("Jump: pending jump msg ")).append(
					pendingJump).toString());
			return null;
		}
		int i = countIntactShips();
		if (i == 0) {
			Log.e(TAG, "No heal ships left for jump!");
			return null;
		}
		// j is a random rank among intact ships; placed ships are skipped until it reaches zero.
		int j = random.nextInt(i);
		Ship ship = null;
		Iterator iterator = ships.iterator();
		do {
			if (!iterator.hasNext())
				break;
			Ship candidate = (Ship) iterator.next();
			if (candidate.isPlaced())
				if (j > 0)
					j--;
				else if (candidate.length <= maxFree) {
					ship = candidate;
					break;
				}
		} while (true);
		if (ship == null) {
			if (DebugFlags.logging)
				Log.e(TAG,
						(new StringBuilder("No candidates to jump! heal-ships: "))
								.append(i).toString());
			return null;
		}
		// Cells are scanned cyclically from a random index, so each cell is tried once.
		int l = random.nextInt(cells.length);
		int k = -1;
		int i2 = 0;
		do {
			if (i2 >= cells.length)
				break;
			int j2 = (l + i2) % cells.length;
			if (freeCounts[j2] >= ship.length && !cells[j2].isMarked()
					&& !cells[j2].hasShip()) {
				k = j2;
				break;
			}
			i2++;
		} while (true);
		if (k == -1) {
			if (DebugFlags.logging)
				Log.e(TAG, (new StringBuilder("Cannot find new place for jumping ship ")).append(ship).toString());
			return null;
		}
		// The start cell's free run is the bar that every further cell must meet.
		byte startRun = freeCounts[k];
		fillPosition(k, scratchPos3);
		int i1 = layout.sideCount();
		int k1 = random.nextInt(i1);
		for (int l1 = 0; l1 < i1 / 2; l1++) {
			int dir = (k1 + l1) % i1;
			scratchPos2.set(scratchPos3);
			int length = 1;
			boolean reversed = false;
			// extend from the start cell, reversing once when blocked
			do {
				layout.move(scratchPos2, dir);
				boolean free = isInside(scratchPos2);
				int index = free ? cellIndexOf(scratchPos2) : -1;
				// A cell whose free run is shorter than the start cell's counts as blocked.
				if (free && freeCounts[index] < startRun)
					free = false;
				if (free && (cells[index].isMarked() || cells[index].hasShip()))
					free = false;
				if (free) {
					length++;
				} else {
					if (reversed)
						break;
					// Adding half of sideCount gives the opposite direction.
					dir = (i1 / 2 + dir) % i1;
					scratchPos2.set(scratchPos3);
					reversed = true;
				}
			} while (length < ship.length);
			// The last cell reached becomes the anchor and the ship points back through the start:
			// length 3 from cell c with two free steps is anchored at the second step, facing
			// back.
			if (length == ship.length) {
				int newDir = (i1 / 2 + dir) % i1;
				if (DebugFlags.logging)
					Log.d(TAG, (new StringBuilder("Move ship ")).append(ship)
							.toString());
				dumpBoard(false);
				int j3 = cellIndexOf(scratchPos2);
				scratchPos3.set(ship.row, ship.col);
				int k3 = cellIndexOf(scratchPos3);
				unlinkShip(ship);
				ship.direction = (byte) newDir;
				ship.row = scratchPos2.getX();
				ship.col = scratchPos2.getY();
				linkShip(ship);
				if (DebugFlags.logging)
					Log.d(TAG, (new StringBuilder("Move ship to ")).append(ship)
							.toString());
				dumpBoard(false);
				// The message holds the old and new anchor indices and the new direction.
				pendingJump = k3 + "," + j3 + "," + newDir;
				return pendingJump;
			}
		}
		Log.e(TAG, (new StringBuilder("No long enough path for ship to jump, "))
				.append("ship ").append(ship).append(", trying: ").append(
						scratchPos3).toString());
		dumpBoard(false);
		dumpFreeCells();
		return null;
	}

	/**
	 * Turns a drag of one ship into a jump; exactly one backup means only the selected ship moved.
	 * An unmoved ship just restores and returns true; a moved one must pass canPlaceShip and
	 * isSelectionFree, then the jump message is recorded and applySelection commits the move.
	 */
	public final boolean applyJump() {
		if (selectedShip == null) {
			Log.e(TAG, "applyJump: no selection");
			return false;
		}
		if (selectionBackup.size() != 1) {
			Log.e(TAG, "applyJump: ship backup != 1");
			return false;
		}
		if (pendingJump != null) {
			restoreSelection();
			Log.e(TAG,
					(new StringBuilder(
							"applyJump: deny, have pending jump msg "))
							.append(pendingJump).toString());
			return false;
		}
		ShipPair shippair = (ShipPair) selectionBackup.elementAt(0);
		boolean flag;
		if (!shippair.ship.sameAs(shippair.shipCopy))
			flag = true;
		else
			flag = false;
		if (!flag) {
			restoreSelection();
			return true;
		}
		if (canPlaceShip(selectedShip) && isSelectionFree()) {
			int i = cellIndex(shippair.shipCopy.row, shippair.shipCopy.col);
			int j = cellIndex(selectedShip.row, selectedShip.col);
			pendingJump = i + "," + j + "," + selectedShip.direction;
			applySelection();
			return true;
		} else {
			Log.w(TAG, "applyJump: selected ship on invalid place, deny.");
			restoreSelection();
			return false;
		}
	}

	/**
	 * Hands out the pending message and clears it, which lets jump and applyJump run again.
	 */
	public final String consumeJumpMessage() {
		String s = pendingJump;
		pendingJump = null;
		return s;
	}

	/**
	 * Replays a "from,to,direction" message: the ship anchored at from is moved to anchor to with
	 * the given direction. Fails, logging and dumping the board, when no ship is at from, from is
	 * not its anchor, or to already holds a ship.
	 */
	protected final boolean restoreJump(String s) {
		String as[] = s.split(",");
		int i = Integer.decode(as[0]);
		int j = Integer.decode(as[1]);
		int k = Integer.decode(as[2]);
		Ship ship = cells[i].ship;
		if (ship != null) {
			Point2 point2 = new Point2();
			fillPosition(i, point2);
			if (ship.row == point2.getX() && ship.col == point2.getY()) {
				if (cells[j].hasShip()) {
					Log.e(TAG, (new StringBuilder("restoreJump: dest occuped: ")).append(j).toString());
				} else {
					unlinkShip(ship);
					fillPosition(j, point2);
					ship.direction = (byte) k;
					ship.row = point2.getX();
					ship.col = point2.getY();
					linkShip(ship);
					return true;
				}
			} else {
				Log.e(TAG, (new StringBuilder("restoreJump: wrong ship anchor: ")).append(i).toString());
			}
		} else {
			Log.e(TAG, (new StringBuilder("restoreJump: No ship at src: ")).append(i).toString());
		}
		Log.d(
				TAG,
				(new StringBuilder()).append("Jump: ").append(i).append("->").append(j)
						.append("ship: ")
						.append(ship != null ? ship.toString() : "none").append(
								", newDir:").append(k).toString());
		dumpBoard(true);
		return false;
	}

}
