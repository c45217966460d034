package com.dalleno.CosmicPatrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dalleno.board.AnimatedSprite;
import com.dalleno.board.FrameTicker;
import com.dalleno.board.StateListener;

/**
 * Scoreboard drawing a column of segments per ship for both players, plus score and bonus texts.
 */
public class BattleScoreboardView extends RelativeLayout {

	// Scoring board
	private TextView scoreText;
	private TextView bonusText;
	private String scoreValue = "0";
	private String bonusValue = "0";
	
	// List of my and the opponent's ships
	private int maxShips = 10;
	/**
	 * Fixed at 10 slots; updateShips throws unless a board holds exactly this many ships.
	 */
	private ScoreCounter myShips[] = new ScoreCounter[maxShips];
	private ScoreCounter opShips[] = new ScoreCounter[maxShips];
	
	protected FrameTicker ticker = null;
	protected AnimatedSprite animator = null;

	// Some variables used during drawing
	protected Point anchorPoint = new Point();
	protected Point basePoint = new Point();

	private TheApplication app = null;

	StateListener boardListener = new BattleScoreboardListener( this );
	
	public BattleScoreboardView(Context context, AttributeSet attrs ) {
		super( context, attrs );

		// Fill score array
		for( int i=0; i<maxShips; i++ ) {
			// Every slot starts filled, so drawing before the first update draws no segments
			// instead of failing.
			myShips[i] = new ScoreCounter( this, (byte) 0 );
			opShips[i] = new ScoreCounter( this, (byte) 0 );
		}

		ticker = FrameTicker.getInstance();

		app = TheApplication.getInstance();

	}

	// Triggered after loading
	public void onWindowFocusChanged( boolean hasFocus ) {

		super.onWindowFocusChanged( hasFocus );
		setWillNotDraw( false );
		if ( animator==null ) {

			scoreText = (TextView)findViewById( R.id.score );
			bonusText = (TextView)findViewById( R.id.bonus );

			animator = new AnimatedSprite( ticker, app.spritesRes, R.xml.board_animations
					, getContext(), app.screenInfo.scaleX, app.screenInfo.scaleY );

			// Set scoreboard data
			scoreText.setText( scoreValue );
			bonusText.setText( bonusValue );
			
		} // end: animator didn't exist

	}

	protected void onDraw( Canvas theCanvas ) {

		// Setting up
		super.onDraw( theCanvas );

		// Anything to do? We have to wait for the initialization of the surface in order to have a canvas
		if ( animator==null )
			return;

		// Player 0 is drawn first, then player 1, both with the one shared animator.
		drawShips( theCanvas, 0 );
		drawShips( theCanvas, 1 );
		
	}
	
	/** Draws the ships of the local player (0) or of the opponent (1) */
	private void drawShips( Canvas theCanvas, int player ) {
						
		// Layout constants chosen by screen density: 3, 2, 1.5, otherwise the smallest set. The
		// 1.5f branch needs an exact float match.
		boolean hDPI = false;
		boolean xDPI = false;
		int dX = 0, dY = 0;
		
		// Skin scaling: Standard size
		if ( app.screenInfo.density==3 ) {
			if ( player==0 )
				basePoint.set( 769, 124 );
			else 
				basePoint.set( 85, 124 );
			dX = 25;
			dY = 16;
			xDPI = true;
		}
		else if ( app.screenInfo.density==2 ) {
			dX = 16;
			dY = 11;
			if ( player==0 )
				basePoint.set( 514, 82 );
			else 
				basePoint.set( 58, 82 );			
			xDPI = true;
		}
		else {
			if ( app.screenInfo.density==1.5f ) {
				dX = 11;
				dY = 7;
				if ( player==0 )
					basePoint.set( 342, 55 );
				else 
					basePoint.set( 39, 55 );
				hDPI = true;
			}
			else {
				dX = 7;
				dY = 5;
				if ( player==0 )
					basePoint.set( 230, 34 );
				else 
					basePoint.set( 28, 34 );				
			}
		}

		// Pick the proper counter
		ScoreCounter cntrs[] = ( player==0 ? myShips : opShips );
		
		for( int i=0; i<maxShips; i++ ) {

			// Set position
			anchorPoint.set( basePoint.x, basePoint.y );
			// Ships go right by dX per slot, segments go up by dY; e.g. density 2, player 0, slot
			// 3 starts at x = 514 + 3 * 16 = 562.
			anchorPoint.offset( i*dX, 0 );
			ScoreCounter cntr = cntrs[i];
			
			// Start with undamaged segments
			String ani = ( player==0 ? "ctrlMyShip" : "ctrlOpShip" );
			if ( xDPI ) ani += "_xDPI";
			else if ( hDPI ) ani += "_hDPI";
			animator.playAnimation( ani, null );
			int j=0;
			// Draws ownScore - opponentScore undamaged segments; if that is negative, none are
			// drawn here.
			for( ; j<( cntr.ownScore-cntr.opponentScore ); j++ ) {
				animator.setPosition( anchorPoint );
				animator.draw( theCanvas );
				anchorPoint.offset( 0, -dY );
			}
			
			// Change to damaged segments
			ani = ( player==0 ? "ctrlMyShipD" : "ctrlOpShipD" );
			if ( xDPI ) ani += "_xDPI";
			else if ( hDPI ) ani += "_hDPI";
			animator.playAnimation( ani, null ); 
			// Continues from j, so the damaged segments top each column up to ownScore in total.
			for( ; j<cntr.ownScore; j++ ) {
				animator.setPosition( anchorPoint );
				animator.draw( theCanvas );
				anchorPoint.offset( 0, -dY );
			}
			
		}
		
	}

	/** Updates shipStates with the data from all the ships in myBoard and opBoard */
	public final void updateShips( Board myBoard, Board opBoard ) {

		// Local player
		if ( ( myBoard!=null ) && ( myBoard.ships.size()>0 ) ) {

			// Fill local players score
			if ( myShips.length!=myBoard.ships.size() ) 
				 throw new RuntimeException( "ship count mismatch ctrl/board." );
			// The size check above makes these index loops stay within both the array and the
			// board's ship list.
			for( int i=0; i<myShips.length; i++ ) {
				myShips[i].ownScore = ( (Ship) myBoard.ships.elementAt(i) ).length;
				myShips[i].opponentScore = ( (Ship) myBoard.ships.elementAt(i) ).hitCount;
			}
			
		}

		// Opponent player
		if ( ( opBoard!=null ) && ( opBoard.ships.size()>0 ) ) {

			// Fill opponent players score
			if ( opShips.length!=opBoard.ships.size() ) 
				 throw new RuntimeException( "ship count mismatch ctrl/board." );
			for( int i=0; i<opShips.length; i++ ) {
				opShips[i].ownScore = ( (Ship) opBoard.ships.elementAt(i) ).length;
				// Opponent ships show as fully damaged only in state 3; in any other state
				// opponentScore keeps its earlier value.
				if ( ( (Ship) opBoard.ships.elementAt(i) ).state==3 ) {
					opShips[i].opponentScore = ( (Ship) opBoard.ships.elementAt(i) ).length;
				}
			}
			
		}

		// postInvalidate, unlike invalidate, may be called off the UI thread.
		postInvalidate();
		
	}
	
	/**
	 * Update the scoreboard values 
	 */
	public final void setScores( String points, String bonus ) {
		
		// Do we already have the views to show it?
		if ( scoreText==null ) {
			// Views not bound yet: the values are kept and applied on the first focus gain.
			scoreValue = points;
			bonusValue = bonus;
		} else {
			scoreText.setText( points ); 
			bonusText.setText( bonus ); 
		}
		
	}
	
}
