/*
 * Shows one Board as an interactive grid and turns touches into targeting or ship-placement
 * actions, depending on the mode. setBoard picks a square or hex layout from the board settings,
 * builds one ShipSprite per ship and registers the view as the board's ShipListener. onFleetEvent
 * only raises needsRefresh, and the next onDraw consumes it. The sprites and paints are created on
 * the first window focus; until then onDraw and onTouchEvent return early. The scratch point
 * tmpPoint is shared: toBoardPoint callers write it and showPowerupIcon reads it.
 */
package com.dalleno.CosmicPatrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dalleno.board.AnimatedSprite;
import com.dalleno.board.AnimationEndListener;
import com.dalleno.board.CellGrid;
import com.dalleno.board.FrameTicker;
import com.dalleno.board.GridIterator;
import com.dalleno.board.Point2;
import com.dalleno.board.TickCallback;

import java.util.Iterator;
import java.util.Vector;

/**
 * An interactive view of the game board
 */
public class BoardView extends View implements ShipListener
{
	private static final String LT = "BoardView";
	protected CellSelectListener listener = null;	
	protected Board board = null;
	/**
	 * Only boardAnim is written with an explicit null; all of these stay null until
	 * onWindowFocusChanged creates them.
	 */
	protected AnimatedSprite targetAnim, touchAnim, sunkAnim, missAnim, nearShipAnim, woundAnim, 
	                      iconAnim, boardAnim = null;
	/**
	 * 0 ignores touches, 1 and 3 select and drag ships, and 2 targets cells when gridType is 8.
	 */
	private int mode = 0;	
	/**
	 * 8 selects the opponent paints, dims the ship sprites and enables targeting in mode 2.
	 */
	private int gridType = 0;
	public final int defaultValue = 1;
	/**
	 * Set by onFleetEvent and cleared by the next onDraw, which then refreshes the sprites and the
	 * fading miss mark.
	 */
	private boolean needsRefresh = false;
	protected GestureDetector gestureDetector = null;
	
	protected Vector shipViews = null;
	protected int selectedIndex = -1;
	/**
	 * Scratch ship used to test a dragged position; the selected ship only takes it if it fits on
	 * the board.
	 */
	protected Ship dragShip = new Ship(0);
	protected FrameTicker engine = null;
	 
	/**
	 * Cell under the latest touch, or (-1,-1) for none; it is reset on refresh so no stale
	 * targeting marker is drawn.
	 */
	protected Point2 touchCell = new Point2(-1, -1);
	/**
	 * The previous touchCell, used to drop MOVE events that stay within one cell.
	 */
	protected Point2 lastCell = new Point2(-1, -1);
	/**
	 * Cell of the last ACTION_DOWN; drag offsets are measured from it.
	 */
	protected Point2 pressCell = new Point2(-1, -1);
	/**
	 * Row and column of the grabbed ship at press time, stored as x=row and y=col; the drag offset
	 * is added to them.
	 */
	protected Point2 grabCell = new Point2(-1, -1);
	/**
	 * Becomes true once a drag leaves the press cell, so ACTION_UP can tell a tap from a drag.
	 */
	protected boolean moved = false;
	/**
	 * In mode 3 this ship stays grabbed across touches until setMode leaves mode 3.
	 */
	protected Ship heldShip = null;

	// scratch points
	protected Point2 tmpPoint = new Point2();
	/**
	 * Receives cell positions from board.fillPosition in the shot-marker loop of onDraw.
	 */
	protected Point2 tmpCell = new Point2();
	/**
	 * Touch position in pixels, clamped into the view; touchAnim is also placed here.
	 */
	protected Point2 touchPoint = new Point2();
	protected Rect tmpRect = new Rect();
	
	/** if false, a touch on a cell accepted by the listener plays the targeting animation */
	private boolean interactive = true;
	
	// drawing related
	Paint selShipPaint = new Paint();
	Paint selShipCollidePaint = new Paint();
	Paint ownGridPaint = new Paint();
	Paint ownGridAltPaint = new Paint();
	Paint opGridPaint = new Paint();
	Paint opGridAltPaint = new Paint();
	
	private BoardLayout gridDrawer = null;

	// modules provided by the host application
	private Context context = null;
	private TheApplication app = null;
	
	/**
	 * Added to the shared FrameTicker by both constructors.
	 */
	protected TickCallback eventListener = new RedrawListenerImpl(this);
	
	/** index of the cell whose miss mark fades out, or -1 */
	private int hitIndex = -1;
	
	/**
	 * The shared FrameTicker and TheApplication are looked up here, while the sprites wait for the
	 * first window focus.
	 */
	public BoardView(Context appCtx)
	{
		super(appCtx);
		context = appCtx;
		engine = FrameTicker.getInstance();
		engine.addCallback(eventListener);
		app = TheApplication.getInstance();
	}
		
	
	public BoardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		engine = FrameTicker.getInstance();
		engine.addCallback(eventListener);
		app = TheApplication.getInstance();
	}
	

	/**
	 * Only logs in debug builds before the normal finalization.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		if (Config.DEBUG) 
			Log.i(LT, "finalize()");
		super.finalize();
	}

	/** Called when the window focus changes. */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{		
		super.onWindowFocusChanged(hasWindowFocus);
		
		// Creates the sprites only once: later focus changes find boardAnim set and skip the
		// block.
		if (hasWindowFocus && (boardAnim == null))
		if (boardAnim == null)
		{
			boardAnim = new AnimatedSprite(	engine,
					app.spritesRes, R.xml.board_animations,
					getContext(), app.screenInfo.scaleX, app.screenInfo.scaleY);			
			
			// These sprites are built from boardAnim, which loaded the animations from
			// R.xml.board_animations. sunkAnim and nearShipAnim start their marks at once because
			// they are only moved and drawn per cell later.
			targetAnim = new AnimatedSprite(boardAnim);
			touchAnim = new AnimatedSprite(boardAnim);
			
			sunkAnim = new AnimatedSprite(boardAnim);
			sunkAnim.playAnimation("missHitMark", null);
			missAnim = new AnimatedSprite(boardAnim);
			nearShipAnim = new AnimatedSprite(boardAnim);
			nearShipAnim.playAnimation("nearShipMark", null);
			woundAnim = new AnimatedSprite(boardAnim);
			iconAnim = new AnimatedSprite(boardAnim);

			selShipPaint.setColor(getResources().getColor(
				R.color.BoardView_SelShipCell));
			selShipCollidePaint.setColor(getResources().getColor(
				R.color.BoardView_SelShipCollideCell));
			ownGridPaint.setColor(getResources().getColor(
				R.color.BoardView_OwnGrid));
			ownGridAltPaint.setColor(getResources().getColor(
				R.color.BoardView_OwnGridA));
			opGridPaint.setColor(getResources().getColor(
				R.color.BoardView_OpGrid));
			opGridAltPaint.setColor(getResources().getColor(
				R.color.BoardView_OpGridA));
		}
	}


	/**
	 * Sets the listener that decides whether a touched cell can be targeted.
	 * 
	 * @param l - the listener
	 * @see #onTouchEvent(MotionEvent)
	 * @see #setInteractive(boolean)
	 */
	public final void setListener(CellSelectListener l)
	{
		this.listener = l;
	}


	/** @return the current mode, defaults to 0
	 */
	public final int getMode()
	{
		return mode;
	}
	
	
	/** Sets the mode of operation; leaving mode 3 releases the held ship.
	 * 
	 * @param m - the new mode
	 * @see #setListener(CellSelectListener)
	 */
	public final void setMode(int m)
	{
		// Dropping the held ship means the next mode-3 press selects a ship afresh.
		if (mode == 3 && m != 3)
			this.heldShip = null;			
		this.mode = m;
		if (Config.DEBUG) 
			Log.d(LT, "BoardView new mode: "+this.mode);
	}
	
	
    /**
     * @param interactive - if false, targeting animations are shown on touch
     *
     * @see #setListener(CellSelectListener)
     */
    public final void setInteractive(boolean interactive)
    {
        this.interactive = interactive;
    }

    /**
     * @param t the grid type; 8 selects the opponent's grid
     */
    public final void setGridType(int t)
    {
    	this.gridType = t;
    }
	
	
	/**
	 * Stops the targeting animation.
	 */
	public final void clearTargeting()
	{
		// targetAnim exists only after the first window focus, so this must not be called before
		// it.
		targetAnim.stop();
	}
	
	
	/** Redraws the view after the visible board was toggled. */
	public final void redraw()
	{
		postInvalidate();
	}

	/**
	 * Detaches the board from this view.
	 */
	public final void clearBoard()
	{
		this.setBoard(null);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Draws only the plain view until both a board and the sprites exist.
		if ((this.board == null) || (boardAnim == null))
		{
			super.onDraw(canvas);
			return;
		}

		if (needsRefresh)
		{
			needsRefresh = false;
			
			if (this.board != null)
				// refresh ship sprites after a fleet change
				for (Iterator i = shipViews.iterator(); i.hasNext(); )
					((ShipSprite)i.next()).applyFrame();
			
			touchCell.set(-1, -1);
			// -1 means no cell gets the fading miss mark.
			hitIndex = this.board.getClearShootIndex();
			if (hitIndex != -1)
				missAnim.playAnimation("missHitMarkFadeOut", null);
		}
		
		Paint paint;
		
		if (this.board != null && gridDrawer != null)
		{

			if (gridType == 8)
				paint = opGridPaint;
			else
				paint = ownGridPaint;
			
			paint.setAntiAlias(true);
			// Stroke width follows the screen scale; for example, scaleY 1.5 gives 2.7 px.
			paint.setStrokeWidth(1.8f * app.screenInfo.scaleY);

			// Draws boardHeight+1 horizontal and boardWidth+1 vertical lines. For example, a 10x10
			// board with cellWidth 30 draws 11 lines of 300 px in each direction.
			if (gridDrawer instanceof SquareBoardLayout)
			{
				SquareBoardLayout gd = (SquareBoardLayout) gridDrawer;
				int lineLen = gd.cellWidth * gd.settings.boardWidth;
				for (int i=0; i<=gd.settings.boardHeight; i++)
					canvas.drawLine(
						gd.cellOriginX, gd.originY + gd.cellHeight*i,
						gd.cellOriginX + lineLen, gd.originY + gd.cellHeight*i, paint);
				
				lineLen = gd.cellHeight * gd.settings.boardHeight;
				for (int i=0; i<=gd.settings.boardWidth; i++)
					canvas.drawLine(
							gd.cellOriginX + gd.cellWidth*i, gd.originY,
							gd.cellOriginX + gd.cellWidth*i, gd.originY + lineLen, paint);
			}
			
			if (gridDrawer instanceof HexBoardLayout)
			{

				HexBoardLayout gd = (HexBoardLayout) gridDrawer;
				int x1, x0;
				int	h = gd.hexRadius, inset = gd.hexInset;
				int halfInset = gd.hexInset/2;
				int Yinsetted = gd.cellHeight;
				int halfInsetY = Yinsetted / 2;
				
				// For each cell this draws the upper-left slant, the top edge and the upper-right
				// slant. Only the first column adds its lower-left slant, and only the last column
				// its lower-right slant. Even columns sit half a cell lower.
				for (int i=0; i < gd.settings.boardHeight; i++)
				{
					x0 = gd.cellOriginX - halfInset;
					x1 = x0 + inset;
					
					for (int j=0; j < gd.settings.boardWidth; j++)
					{
						// the lowest half cell of even columns is not drawn in hex mode
						boolean border = gd.hexMode && ((j & 1) == 0) && (i == gd.settings.boardHeight-1);
						// y0 is the cell's top edge and yMid its side corner. With cellHeight 40,
						// originY 10 and row 0, an even column gives y0=30 and yMid=50, and an odd
						// column gives y0=10 and yMid=30.
						int yMid = i*Yinsetted + (gd.originY + halfInsetY) 
								+ (((j & 1) == 0) ? halfInsetY : 0);
						int y0 = i*Yinsetted + (gd.originY + 0) 
								+ (((j & 1) == 0) ? halfInsetY : 0);
						
						if (!border)
						{
							canvas.drawLine(x0, yMid, x1, y0, paint);
							if (j == 0)
								canvas.drawLine(x0, yMid, x1, y0+Yinsetted, paint);
						}
						
						// x0 and x1 carry over to the next column, so a cell's right slant and the
						// next cell's left slant span the same x range. Each column therefore
						// advances h+inset pixels.
						x0=x1+h;
						if (!border)
							canvas.drawLine(x1, y0, x0, y0, paint);
						x1=x0+inset; 
						int yBottom = y0 + halfInsetY;
						if (!border)
						{
							canvas.drawLine(x0, y0, x1, yBottom, paint);
							if(j == gd.settings.boardWidth-1)
								canvas.drawLine(x0, y0+Yinsetted, x1, yBottom, paint);
						}
					}
				}
				
				// The bottom edge is closed with a zigzag of flat edges and slants. In hexMode it
				// runs one row higher because the last half cell of the even columns is not drawn.
				x0 = gd.cellOriginX - halfInset + inset;
				x1 = x0 + h;
				int y1;
				if (gd.hexMode)
					y1 = gd.originY + halfInsetY + gd.settings.boardHeight*(Yinsetted) - Yinsetted;
				else
					y1 = gd.originY + halfInsetY + gd.settings.boardHeight*(Yinsetted);
				int y0 = y1;
				
				int zigzagStep = gd.hexMode ? halfInsetY :  (-halfInsetY);
				
				for (int j=0; j < gd.settings.boardWidth; j++)
				{
					canvas.drawLine(x0,y0, x1,y1, paint);
					x0 = x1+inset;
					// The slant direction flips with each column to follow the staggered column
					// offsets.
					y0 = y1+(((j & 1) == 0) ? zigzagStep : -zigzagStep); 
					/* no \ in last delta-x: */
					if (j < gd.settings.boardWidth-1)
						canvas.drawLine(x1, y1, x0, y0, paint);
					x1=x0+h;
					y1 = y0;
				}
			}
		}

		if (mode != 1 && mode != 3)
		{
			// Only mode 2 on the opponent grid shows the target marker, and only over a cell that
			// has not been shot yet.
			if (mode == 2 && gridType == 8 && this.board.isInside(touchCell))
			{
				int index = this.board.cellIndexOf(touchCell);
				if (!this.board.cells[index].isShot())
					targetAnim.draw(canvas);
			}
		}
		else if (this.board.getSelectedShip() != null)
		{
			Ship s = this.board.getSelectedShip();
			// Circle radius is hexRadius for hex boards, or else 0.6 of the cell width; for
			// example, cellWidth 30 gives 18.
			int r = (int) (gridDrawer instanceof HexBoardLayout
					? ((HexBoardLayout) gridDrawer).hexRadius
					: gridDrawer.cellWidth * 0.6f);
			
			CellGrid grid = this.board.getLayout();
			Point2 u = new Point2(s.getPosition());
			Point2 up = new Point2();
			
			// Walks the selected ship's cells from its position along its direction. A cell that
			// already holds a ship or is marked gets the collision colour.
			for (int i=0; i < s.length; i++)
			{
				BoardCell uCell = this.board.cells[this.board.cellIndexOf(u)];
				int collision = (uCell.hasShip() || uCell.isMarked())? 1:0;					
				
				gridDrawer.toScreen(u, up);
				canvas.drawCircle(up.getX(), up.getY(), r,
					collision != 0 ? selShipCollidePaint : selShipPaint);
				
				grid.move(u, s.direction);
			}
			
			// When the settings reveal ships, ring cells around the selected ship that hold a ship
			// are circled too. setShip(null) afterwards releases the ship from the grid.
			boolean allowTest = this.board.settings.isRevealed();
			if (allowTest)
			{
				grid.setShip(this.board.getSelectedShip());
				GridIterator iter = grid.getRingIterator();
				
				while (iter.hasNext())
				{
					// next() only advances; position() then reads the new cell.
					iter.next();	// increment
					Point2 pos = iter.position();
					if (this.board.cells[this.board.cellIndexOf(pos)].hasShip())
					{
						gridDrawer.toScreen(pos, up);
						canvas.drawCircle(up.getX(), up.getY(), 
								r, selShipCollidePaint);
					}
				}
				grid.setShip(null);
			}
		}
		
		// The wound animation runs while any sprite reports type 2 and stops once none does.
		boolean hasWound = false;
		for (Iterator i = shipViews.iterator(); i.hasNext(); )
		{
			ShipSprite sprite = (ShipSprite)i.next();
			sprite.draw(canvas);
			if (sprite.getType() == 2)
				hasWound= true;
		}
		if (hasWound)	{
		    if (!woundAnim.isPlaying()) woundAnim.playAnimation("wound", null);
		} else {
		    if (woundAnim.isPlaying()) woundAnim.stop();
		}
		
		// shot markers
		if (mode != 1)
		{
			for (int i=0; i < this.board.cells.length; i++)
			{
				BoardCell cell = this.board.cells[i];
				if (cell.isMarked())
				{
					this.board.fillPosition(i, tmpCell);
					toBoardPoint(tmpCell, tmpPoint);
					
					if (cell.isShot())
					{
						if (cell.hasNoShip())
						{
							sunkAnim.setPosition(tmpPoint);
							sunkAnim.draw(canvas);
						}
						else if (cell.ship.state != 3)
						{
							woundAnim.setPosition(tmpPoint);
							woundAnim.draw(canvas);
						}
					}
					else if (cell.isNearShip() && 
							this.board.settings.nearTags == 0)
					{
						nearShipAnim.setPosition(tmpPoint);
						nearShipAnim.draw(canvas);
					}
				}

				// The fading miss mark is drawn over the cell's regular marker.
				if (hitIndex == i)
				{
					this.board.fillPosition(i, tmpCell);
					toBoardPoint(tmpCell, tmpPoint);					
					missAnim.setPosition(tmpPoint);
					missAnim.draw(canvas);
				}
			}
		}
		
		// Drawn last in this order, so the hit animation, target, touch feedback and powerup icon
		// appear above the grid and ships.
		boardAnim.draw(canvas);
		targetAnim.draw(canvas);
		touchAnim.draw(canvas);
		if (iconAnim.isPlaying())
			iconAnim.draw(canvas);
	}

	
	/** Changes the board that is displayed and creates the matching grid layout
	 * and ship views.
	 * 
	 * @param b - the board to show
	 */
	public final void setBoard(Board b)
	{
		// getWidth and getHeight are 0 before the view is laid out, so the layout gets its size
		// from whenever this is called.
		this.board = b;
		this.shipViews = null;

		if (b == null)
			gridDrawer = null;
		else
		{
			if (this.board.settings.isBoardSix())
				gridDrawer = new SquareBoardLayout(this, this.board.settings,
						getWidth(), getHeight());
			else if (this.board.settings.isBoardSeven())
				gridDrawer = new HexBoardLayout(this, this.board.settings,
						getWidth(), getHeight());
			
			buildShipViews();
			// Registering makes onFleetEvent fire on fleet changes.
			this.board.addListener(this);
			this.postInvalidate();
		}
	}
	
	
	/**
	 * Builds the sprites from board.copyShips in ship order. The first sprite is made with the
	 * full resources, and the rest are built from it. shipViews ends null without a board and
	 * empty when there are no ships.
	 */
	public final void buildShipViews()
	{
		this.shipViews = null;

		if (this.board == null)
		{
			Log.w(LT, "skip setup-ship view: no board!");
			return;
		}
		
		this.shipViews = new Vector<ShipSprite>(10);
		final Vector ships = this.board.copyShips();
		if (ships.isEmpty())
		{
			Log.w(LT, "skip setup-ship view: no ships!?");
			return;
		}
		
		Iterator iter = ships.iterator();
		ShipSprite p = new ShipSprite(
				engine, this,
				getContext(), 
				app.screenInfo.scaleX, app.screenInfo.scaleY,
				app.shipsRes);
		p.setDimmed(gridType == 8);
		p.setShip((Ship)iter.next(), this.board.isPrimary());
		this.shipViews.add(p);
		
		while (iter.hasNext())
		{
			ShipSprite shipSpriteHexShip = new ShipSprite(p);
			shipSpriteHexShip.setShip((Ship)iter.next(), this.board.isPrimary());
			this.shipViews.add(shipSpriteHexShip);
		}
	}
			
	/**
	 * Undims every ship sprite.
	 */
	public final void clearSelection()
	{
		for (Iterator i = shipViews.iterator(); i.hasNext(); )
			((ShipSprite)i.next()).setDimmed(false);
	}
	
	/* react to user input. */
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		// Touches are still consumed while ignored.
		if (this.board == null 
				|| this.mode == 0 
				|| boardAnim == null)
			return true;

		int act = me.getAction();
		int col = -1, mx = (int) me.getX();
		int my = (int) me.getY();
		// Clamps the touch into the view so a drag past an edge still maps to an edge cell.
		if (mx >= getWidth())
			mx = getWidth()-1;
		else if (mx < 0)
			mx = 0;
		if (my >= getHeight())
			my = getHeight()-1;
		else if (my < 0)
			my = 0;	// ensure finger is inside
		this.touchPoint.set(mx, my);
		this.lastCell.set(this.touchCell);
		gridDrawer.toCell(this.touchPoint, this.touchCell);
		
		// wrap around
		if (!this.board.isInside(this.touchCell))
			this.board.clampToBoard(this.touchCell);

		// DOWN and UP are always handled; MOVE is handled only after entering a new cell.
		if (!this.touchCell.equals(this.lastCell)
				|| act != MotionEvent.ACTION_MOVE)
		{	// skip repeated moves within the same cell
			if (Config.VERBOSE) 
				Log.v(LT, "touch "+this.touchPoint+", mapped to "+this.touchCell);

			if (act == MotionEvent.ACTION_DOWN)
				this.pressCell.set(this.touchCell);

			if (act == MotionEvent.ACTION_UP)
			{
				// listener must be set before mode 2 is used on the opponent grid. The targeting
				// animation plays only when the listener accepts the cell and interactive is
				// false; otherwise it stops.
				if (mode == 2 && gridType == 8)
				{
					if (listener.selectCell(this.touchCell) && !interactive)
					{
						toBoardPoint(this.touchCell, this.tmpPoint);
						targetAnim.setPosition(tmpPoint);
						targetAnim.playAnimation("targeting", null);
					}
					else
						targetAnim.stop();
				}
			}				
			
			// ship placement modes
			if (mode == 1 || mode == 3)
			{
				// A press can start a selection, and other events act only while a ship is
				// selected.
				if (act == MotionEvent.ACTION_DOWN
						|| this.board.getSelectedShip() != null)
				{
					if (Config.DEBUG)
						Log.d(LT, "updateShipSelection! mode: "+mode+
							", act: "+act+", sel: "+this.board.getSelectedShip());

					if (act == MotionEvent.ACTION_DOWN)
					{
						moved = false;
						// Kept so ACTION_UP can tell whether the finger was lifted on the press
						// cell.
						selectedIndex = this.board.cellIndexOf(this.touchCell);
						
						// Mode 1 reselects on every press. Mode 3 selects only when no ship is
						// held; otherwise it re-grabs the held ship.
						if ((mode == 1) || (mode == 3 && this.heldShip == null))
						{
							this.board.selectShipAt(this.touchCell);
							Ship selected = this.board.getSelectedShip();
							
							if (selected != null)
							{
								this.grabCell.set(selected.row, selected.col);
								if (mode == 3)
									this.heldShip = selected;
							}
						}
						else if (mode == 3 && this.heldShip != null)
						{
							this.grabCell.set(this.heldShip.row, this.heldShip.col);
						}
					}
					else if (act == MotionEvent.ACTION_UP)
					{
						// In mode 1, a tap on the same cell calls moveSelection and applies it, or
						// restores the ship and shows a toast if it fails. Coming back to the
						// press cell after a drag cancels the move. Releasing elsewhere applies
						// the dragged position, with a toast if that fails.
						int upCell = this.board.cellIndexOf(this.touchCell);
						
						if (mode == 1)
						{
							if (selectedIndex == upCell)
							{
								if (!moved)
								{
									if (this.board.moveSelection())
										this.board.applySelection();
									else
									{
										cancelShipMove();
										Notifier.showToastForDuration(context, R.string.Err_MoveShip,
											Toast.LENGTH_SHORT);
									}
								}
								else
									cancelShipMove();
							}
							else if (!this.board.applySelection())
							{
								Notifier.showToastForDuration(context, R.string.Err_MoveShip,
									Toast.LENGTH_SHORT);
							}
						}
						else if (mode == 3)
						{
							// Mode 3 reacts only to a tap, and never applies the selection here.
							if (selectedIndex == upCell && !moved)
								this.board.moveSelection();
						}
						selectedIndex = -1;
					}						
					else if (act == MotionEvent.ACTION_MOVE)
					{
						// The ship follows the finger's cell offset, with adjustRow correcting the
						// column. For example, grab (2,3), press (2,3) and touch (4,3) give dx=2,
						// so row 4 and column 3 plus the shift. An offset that does not fit leaves
						// the ship at its last valid place.
						int shift = 0;

						// how far did we move?
						int dx = this.touchCell.getX() - this.pressCell.getX();
						int dy = this.touchCell.getY() - this.pressCell.getY();
						if (!moved && (dx != 0 || dy != 0))
							moved = true;

						Ship selected = this.board.getSelectedShip();
						this.dragShip.copyFrom(selected);
						shift = board.getLayout().adjustRow(this.grabCell, this.pressCell, this.touchCell);
						dragShip.row = dx + this.grabCell.getX();	
						dragShip.col = dy + this.grabCell.getY() + shift;
						
						if (this.board.fitsOnBoard(this.dragShip))
							this.board.getSelectedShip().copyFrom(this.dragShip);
					}
				}
			}

			// touch feedback, cleared on the up event
			if (this.board.isInside(this.touchCell) && act != MotionEvent.ACTION_UP)
			{
				// Touch feedback is valid on a ship cell, or on the held ship, in mode 3. In mode
				// 1 it is valid while a ship is selected. In mode 2 on the opponent grid it is
				// valid on a shootable cell.
				boolean validTouch = false;
				boolean showTouch = true;
				col = this.board.cellIndexOf(this.touchCell);
				if (mode == 3)
				{
					if (this.heldShip == null)
						validTouch = this.board.cells[col].hasShip();
					else if (this.board.cells[col].ship == this.heldShip)
						validTouch = true;
				}
				else if (mode == 1)
				{
					if (this.board.getSelectedShip() != null)
						validTouch = true;
				}
				else if (mode == 2)
				{
					if (this.gridType == 8)
					{	// test whether the touched cell can be shot
						BoardCell cell = this.board.cells[col];
						boolean simple = this.board.settings.nearTags == 1;
						validTouch = cell.isShootable(simple);
					}
				}
				else
					showTouch = false;	// other modes give no touch feedback
				
				if (showTouch)
				{
					touchAnim.setPosition(touchPoint);
					// In mode 1 only a press restarts the feedback animation; other modes restart
					// it on every handled event.
					if (act == MotionEvent.ACTION_DOWN || mode != 1)
						touchAnim.playAnimation(validTouch ? 
								"validTouch" : "invalidTouch", null);
				}
			}
			else
				touchAnim.stop();
			
			this.postInvalidate();
		}

		return true;
	}


	/**
	 * Forgets the press cell and puts the selected ship back through restoreSelection.
	 */
	private void cancelShipMove()
	{
		selectedIndex = -1;
		if (this.board.getSelectedShip() != null)
			this.board.restoreSelection();
	}

	
	@Override
	public final void onFleetEvent(Board fleet)
	{
		// A null fleet is ignored; otherwise the refresh waits for the next onDraw.
		if (fleet != null)
		{
			this.needsRefresh = true;
			postInvalidate();
		}
	}


	public final void animateMiss(Point2 cell, AnimationEndListener listener)
	{
		if (this.board != null && boardAnim != null)
		{
			if (Config.DEBUG) Log.d(LT, "animate miss hit");
			// Also leaves this cell's screen point in tmpPoint, where showPowerupIcon later finds
			// it.
			toBoardPoint(cell, tmpPoint);
			boardAnim.setPosition(tmpPoint);
			boardAnim.playAnimation("hitMiss", listener);
		}
	}


	public final void animateShipHit(Point2 cell, AnimationEndListener listener)
	{
		if (this.board != null && boardAnim != null)
		{
			if (Config.DEBUG) Log.d(LT, "animate ship hit");
			
			toBoardPoint(cell, tmpPoint);
			boardAnim.setPosition(tmpPoint);
			boardAnim.playAnimation("hitShip", listener);
		}
	}
	
	
	
	/**
	 * gridDrawer is set only by setBoard with a board, so this needs a board first.
	 */
	public final void toBoardPoint(Point2 cell, Point2 dst)
	{
		gridDrawer.toScreen(cell, dst);
	}
	
	
	/**
	 * draw fading icon at the last drawn cell position
	 * 
	 * @param pid id of powerup
	 */
	public final void showPowerupIcon(int pid)
	{
		if (this.boardAnim == null)
			return;

		// pid 1 to 3 choose an icon played at tmpPoint; any other value shows nothing.
		switch (pid)
		{
			case 1:
			iconAnim.setPosition(tmpPoint);
			iconAnim.playAnimation("iLucky", null);					
			break;

			case 2:
			iconAnim.setPosition(tmpPoint);
			iconAnim.playAnimation("iSeer", null);										
			break;

			case 3:
			iconAnim.setPosition(tmpPoint);
			iconAnim.playAnimation("iDestr", null);										
			break;

			default:
			break;
		}
	}
	
	/**
	 * The body is empty, so calling it changes no state.
	 */
	public static void cleanup()
	{
	}
}
