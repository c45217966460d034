/*
 * Provides the battle control panel: fire and radar buttons, jump control, hint arrows and planet
 * labels. On its first window focus it looks up its child views, wires their click listeners and
 * creates an AnimatedSprite centred on the fire button. Callers then drive visibility through
 * setMode, setCanFire, setRadarVisible and setConnectionVisible. Each of these does nothing until
 * the first focus event has found the views. The click listeners and the board state listener are
 * held in other classes, each given this view.
 */
package com.dalleno.CosmicPatrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dalleno.board.AnimatedSprite;
import com.dalleno.board.FrameTicker;
import com.dalleno.board.StateListener;

public class BattleCtrlView extends RelativeLayout {

	// UI Elements
	private ImageButton fireButton;
	private ImageButton radarButton;
	private ImageView radarIcon;
	private ImageView jumpButton;
	private ImageView leftArrow;
	private ImageView rightArrow;
	BattleControlCallbacks callbacks;
	TextView scoreboardText;

	// State
	private boolean canFire = false;
	/**
	 * The fire button needs canFire together with mode 8. Any mode other than 4 shows the red
	 * planet instead of the green one.
	 */
	private int currentMode; // 4: green planet shown, 8: fire is available

	// Mode flags
	private ImageView greenPlanet;
	private ImageView redPlanet;

	protected AnimatedSprite animator = null;

	// Some variables used during drawing
	protected Point anchorPoint = new Point();
	protected Point tempPoint = new Point();

	private Handler handler = null;
	private TheApplication app = null;

	public BattleCtrlView( Context context, AttributeSet attrs ) {
		super( context, attrs );

		app = TheApplication.getInstance();
		handler = new Handler();

	}

	// Triggered after loading
	public void onWindowFocusChanged( boolean hasFocus ) {

		super.onWindowFocusChanged( hasFocus );
		// A RelativeLayout skips onDraw by default; clearing this flag makes onDraw run.
		setWillNotDraw( false );
		// The animator doubles as a marker that the one-time view lookup has already run.
		if ( animator == null ) {

			fireButton = (ImageButton) findViewById( R.id.bFire );
			fireButton.setOnClickListener( fireClickListener );
			radarButton = (ImageButton) findViewById( R.id.bRadar );
			radarButton.setOnClickListener( radarClickListener );
			radarIcon = (ImageView) findViewById( R.id.idRadar );

			jumpButton = (ImageView) findViewById( R.id.idConJump );
			jumpButton.setOnClickListener( jumpClickListener );
			leftArrow = (ImageView) findViewById( R.id.idConL );
			rightArrow = (ImageView) findViewById( R.id.idConR );

			scoreboardText = (TextView) findViewById( R.id.scoreboardText );

			// The planet labels sit in the parent, so this view must be placed directly inside a
			// RelativeLayout or the cast fails.
			greenPlanet = (ImageView) ( (RelativeLayout) getParent() ).findViewById( R.id.idPlanetGr );
			redPlanet = (ImageView) ( (RelativeLayout) getParent() ).findViewById( R.id.idPlanetRed );

			animator = new AnimatedSprite( ticker, app.spritesRes,
					R.xml.board_animations, getContext(), app.screenInfo.scaleX, app.screenInfo.scaleY );
			// getLeft and getTop are only set after layout, which focus events follow.
			animator.setPosition( new Point( fireButton.getLeft() + fireButton.getWidth() / 2,
					fireButton.getTop() + fireButton.getHeight() / 2 ) );

		} // end: animator didn't exist

	}

	protected void onDraw( Canvas theCanvas ) {
		super.onDraw( theCanvas );
	}

	/**
	 * Registers the listener for the individual info events in this class
	 */
	public final void setCallbacks( BattleControlCallbacks newCallbacks ) {
		callbacks = newCallbacks;
	}

	/**
	 * Set/hide the visible of the radar button
	 */
	public final void setRadarVisible( boolean visible ) {
		// Before the first focus radarButton is still null and the call does nothing.
		if ( radarButton != null ) {
			radarButton.setVisibility( visible ? View.VISIBLE : View.INVISIBLE );
		}

	}

	public final void setConnectionVisible( boolean visible ) {

		final int delayMillis = 5000;

		if ( jumpButton != null ) {
			// The jump control and left arrow swap, so exactly one of them is visible.
			jumpButton.setVisibility( ( visible ? View.VISIBLE : View.GONE ) );
			leftArrow.setVisibility( ( !visible ? View.VISIBLE : View.GONE ) );

			// Arrows will disappear after 5 sec.
			if ( visible ) {
				// When the jump control is shown, a task is posted to run after 5000 ms on this
				// view's handler.
				handler.postDelayed( new BattleHideHintsTask( this ), delayMillis );
			}
		}

	}

	public final void setCanFire( boolean canFire ) {
		this.canFire = canFire;
		updateFireButtons();
	}

	/** (In)visible toggling of the buttons */
	private void updateFireButtons() {

		if ( fireButton != null ) {

			// For example, canFire true in mode 4 hides the fire button and shows the right arrow;
			// only mode 8 with canFire shows fire.
			boolean eligible = canFire && ( currentMode == 8 );
			fireButton.setVisibility( ( eligible ? View.VISIBLE : View.INVISIBLE ) );

			rightArrow.setVisibility( ( !eligible ? View.VISIBLE : View.INVISIBLE ) );
		}

	}

	/**
	 * Draw the proper label onscreen
	 */
	public final void setMode( int newMode ) {

		// Set current mode
		currentMode = newMode;

		// Refresh the buttons
		updateFireButtons();

		// Set visibility of the color labels
		boolean green = ( newMode == 4 );

		// The labels are null until the first focus; the mode is still stored and used by
		// updateFireButtons.
		if ( ( greenPlanet != null ) && ( redPlanet != null ) ) {
			greenPlanet.setVisibility( ( green ? View.VISIBLE : View.INVISIBLE ) );
			redPlanet.setVisibility( ( !green ? View.VISIBLE : View.INVISIBLE ) );
		}
	}

	private OnClickListener fireClickListener = new BattleFireClick( this );

	boolean active = false;

	private OnClickListener jumpClickListener = new BattleJumpClick( this );

	private OnClickListener radarClickListener = new BattleRadarClick( this );

	protected FrameTicker ticker = FrameTicker.getInstance();

	StateListener boardListener = new BattleCtrlListener( this );

}
