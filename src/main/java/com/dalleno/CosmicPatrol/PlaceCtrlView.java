package com.dalleno.CosmicPatrol;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A view with the controls for randomly placing ships and starting the game.
 */
public class PlaceCtrlView extends RelativeLayout
{
	private ImageButton rndButton, 
		startButton;
	private ImageView rndIcon, 
		startIcon;
	
	/** animation played on top of the random button */
	private AnimationDrawable rndAnimation;
	private TheApplication app = null;
	SetupListener controller = null;

	public PlaceCtrlView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.app = TheApplication.getInstance();
	}
	
	public final void setController(SetupListener controller)
	{
		this.controller = controller;
		// Setting a controller immediately places the ships at random.
		if (this.controller != null)
			this.controller.placeRandomly();
	}
	
	/** Called when the window focus changes. */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{		
		// The child views are looked up once, on the first focus gain.
		boolean firstFocus = hasWindowFocus && (rndButton == null);
		if (firstFocus)
		{
			if (rndIcon == null)
			{
				rndButton = (ImageButton) findViewById(R.id.bCtrlRnd);
				rndButton.setOnClickListener(rndClickListener);
				
				rndIcon = (ImageView) findViewById(R.id.CtrlRndBtn);
				// Screens with scaleY below 1.5 use the smaller button animation.
				int resource = app.screenInfo.scaleY < 1.5f ?
					R.anim.x360_random_btn : R.anim.x480_random_btn;
				rndIcon.setBackgroundResource(resource);
				rndAnimation = (AnimationDrawable) rndIcon.getBackground();
			}	
			
			if (startIcon == null)
			{
				startButton = (ImageButton) findViewById(R.id.bCtrlStart);
				startButton.setOnClickListener(startClickListener);				
				startIcon = (ImageView) findViewById(R.id.CtrlStartBtn);				
			}
		}
		
		// Every focus gain restarts the animation and shows the start button; only the first also
		// places the ships at random, so the player's placement stays. Losing focus only stops the
		// animation.
		if (hasWindowFocus)
		{
			rndAnimation.start();
			if (controller != null && firstFocus)
				controller.placeRandomly();
			setStartVisible(true);
		}
		else
			rndAnimation.stop();
	}
	
	/**
	 * Hides the random button and its icon.
	 */
	public final void hideRandomButton()
	{
		rndIcon.setVisibility(View.INVISIBLE);
		rndButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Ends the placement: the random button stops and goes.
	 */
	public final void finishPlacement()
	{
		rndAnimation.stop();
		hideRandomButton();
	}

	public final void setControlsEnabled(boolean b)
	{
		rndButton.setEnabled(b);
		startButton.setEnabled(b);
	}
	
	/**
	 * @param b - if false, hides start button and its icon
	 */
	public final void setStartVisible(boolean b)
	{
		startIcon.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
		startButton.setVisibility(!b ? View.INVISIBLE : View.VISIBLE);
	}
	
	private OnClickListener rndClickListener = new RandomShipsClickListener(this);


	private OnClickListener startClickListener = new StartClickListener(this);
}
