package com.dalleno.CosmicPatrol;

import android.content.Context;
import android.graphics.Canvas;

import com.dalleno.board.AnimatedSprite;
import com.dalleno.board.CellGrid;
import com.dalleno.board.FrameTicker;
import com.dalleno.board.Point2;

/**
 * A renderable entity for a ship
 */
public final class ShipSprite extends AnimatedSprite {

    private Ship ship;
    private BoardView board;
    private Point2 tmpPoint = new Point2();
    private boolean dimmed = false;
    
    /** Subtracted from the ship length when picking the frame */
    protected int offset = 0;
    protected char variant = 'a';
    
    /**
     * Construct new instance of ShipSprite
     */
    public ShipSprite(final FrameTicker ticker, final BoardView triggerView,
            final Context context, final float x, final float y, final int layer) {
    	super(ticker, layer, R.xml.ship1_map, context, x, y);
    	board = triggerView;
    }

    public ShipSprite(ShipSprite src) {
    	super(src);
    	board = src.board;
    	dimmed = src.dimmed;
    }

    public final void setDimmed(final boolean isDimmed) {
    	dimmed = isDimmed;
    	applyFrame();
    }
    
    /**
     * Sets the source of this shipsprite, will change the frame automatically.
     * This method must be called once before any drawing can happen.
     */
    public final void setShip(final Ship src, final boolean activePlayer) {
    	ship = src;
    	variant = (activePlayer) ? 'a' : 'b';
    	
    	offset = (board.board.getSettings().armada == 0) ? 1 : 0 ;
    	
        applyFrame();
    }

    /**
     *  Show correct image and state for current ship
     */
    public final void applyFrame() {
    	if (ship == null) {
    		return;
    	} else if (ship.state == 0) {
    		return;
    	}
    	
    	String key = null;
    	
    	if (ship.state == 3) {
    		key = "ship_" + variant + (ship.length - offset) + "";
    		
    	} else if ((! dimmed) || Config.revealShips) {
	        key = "ship_" + variant + (ship.length - offset);
	    }
    	
    	if (key != null) {
		    if ((this.currentAnimation == null) || !key.equals(currentAnimation.name)) {
		    	playAnimation(key, null);
		    }
	    } else if (this.currentAnimation != null) {
	    	stop();
	    }
    }

    public final int getType() {
        return ship.state;
    }

    @Override
    public final void draw(final Canvas canvas) {
    	CellGrid layout = board.board.getLayout();
    	
    	setRotation( layout.angle(ship.direction) );
    	
    	Point2 position = new Point2( ship.getPosition() );
    	
    	// Render sprites loopwise
        for(int x = 0; x < ship.length; x++) {
        	
        	board.toBoardPoint(position, tmpPoint);
        	setPosition(tmpPoint);
        	
            super.draw(canvas);

            layout.move(position, ship.direction);
        }
    }

}
