package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dalleno.engine.MusicPlayer;
import com.dalleno.engine.ScreenScaler;
import com.dalleno.engine.SoundEffects;
import com.dalleno.link.Router;

/**
 * Ship placement screen; the board is built once both the profile and the Router service are
 * present.
 */
public class ActivitySetupBoard extends Activity {
    
    Profile profile = null;
    Handler handler = null;
    
    private BoardView boardView;
    private PlaceCtrlView consoleView;
    private PlacementController boardController;
    
    private MusicPlayer soundPlayer = null;
    private ScreenScaler screenScaler = null;
    
    /**
     * Builds the controller only once. With a known opponent a guest uses the opponent's settings
     * and a host its own; without one the local settings are used.
     */
    protected final void initBoard(){
        if( profile != null && router != null ){
            if( boardController == null ){
                GameSettings gcSet = profile.settings;
                Profile callerProfile = router.getOpponent();
                if( callerProfile != null ){
                    if( router.isHost() ) gcSet = profile.settings;
                    else gcSet = callerProfile.settings;
                }
                boardController = new PlacementController( this, gcSet );
                boardView = (BoardView) findViewById( R.id.boardView );
                boardView.setMode( 1 );
                consoleView = (PlaceCtrlView) findViewById( R.id.consoleView );
                boardController.attach( boardView, consoleView );
            }
        }
    }
    
    @Override
    public void onCreate( Bundle savedState ){
        super.onCreate( savedState );
        if(DebugFlags.debug) Log.d( "ActivitySetupBoard", "onCreate" );
        handler = new Handler();
        boolean hideAd = getIntent().getBooleanExtra( "na", false );
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenScaler = ScreenScaler.create( metrics, !hideAd );
        /* update screen parameters */
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN );
        /* bind the router service */
        routerBound = bindService( new Intent(this, Router.class ), routerConnection, Context.BIND_AUTO_CREATE );
        if(DebugFlags.debug) Log.d( "ActivitySetupBoard", "* bind-router * -- " + routerBound );
        /* build UI now */
        setContentView(R.layout.place_ships);
        soundPlayer = MusicPlayer.getInstance();
    }
    
    @Override
    public void onWindowFocusChanged( boolean hasFocus ){
        super.onWindowFocusChanged(hasFocus);
        if( hasFocus && profile != null ){
            // The help toast is shown only for profiles with no games played.
            if( profile.gamesPlayed <= 0 ) Utils.showToast( this, R.string.tSetup_help, Toast.LENGTH_LONG );
        }
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(DebugFlags.debug) Log.d( "ActivitySetupBoard", "onDestroy()" );
        boardView.release();
        if( routerBound ){
            unbindService( routerConnection );
            routerBound = false;
            if(DebugFlags.debug) Log.d( "ActivitySetupBoard", "* UNbind-router *" );
        }
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        // Music is left playing when finishing; sound effects are paused on every pause.
        if((!isFinishing())&&( soundPlayer != null )) soundPlayer.pause();
        SoundEffects.getInstance().pause();
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        if(( soundPlayer != null )&&( profile != null )&&( profile.musicEnabled ))
            soundPlayer.play( profile.musicEnabled, R.raw.bgsound, profile.musicVolume );
        SoundEffects.getInstance().resume();
    }
    
    private boolean routerBound = false;
    Router router = null;
    
    private ServiceConnection routerConnection = new SetupRouterConnection( this );
   
}
