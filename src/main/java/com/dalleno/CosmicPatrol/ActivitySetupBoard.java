/*
 * Shows the ship-placement board in a full-screen window and returns the finished placement to its
 * caller as the "BoardDump" extra. onCreate posts SetupRouterConnection, which takes the router
 * and the profile from the application and calls initBoard; initBoard builds the controller and
 * binds the board and console views once, when both are present. The settings come from the local
 * profile unless an opponent profile exists and is not compatible, in which case the opponent's
 * settings are used. Ambient music and sound effects follow the pause and resume cycle.
 */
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

import com.dalleno.board.SoundManager;
import com.dalleno.bridge.EventSource;

public class ActivitySetupBoard extends Activity {
    
    PlayerProfile profile = null;
    Handler handler = null;
    
    private BoardView boardView;
    private PlaceCtrlView consoleView;
    private SetupBoardController boardController;
    
    private SoundManager soundPlayer = null;
    
    protected final void initBoard(){
        if( profile != null && router != null ){
            if( boardController == null ){
                GameSettings battleSettings = profile.settings;
                PlayerProfile opProfile = ((TheApplication) getApplication()).getOpProfile();
                if( opProfile != null ){
                    // With an opponent profile, only compatibility keeps the local settings;
                    // otherwise placement uses the opponent's settings.
                    if( ((TheApplication) getApplication()).isOpProfileCompatible() ) battleSettings = profile.settings;
                    else battleSettings = opProfile.settings;
                }
                boardController = new SetupBoardController( this, battleSettings );
                boardView = (BoardView) findViewById( R.id.boardView );
                boardView.setMode( 1 );
                consoleView = (PlaceCtrlView) findViewById( R.id.consoleView );
                boardController.bindViews( boardView, consoleView );
            }
        }
    }
    
    @Override
    public void onCreate( Bundle savedState ){
        super.onCreate( savedState );
        if(DebugFlags.debug) Log.d( "ActivitySetupBoard", "onCreate" );
        handler = new Handler();
        /* update screen parameters */
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        // Title and fullscreen flags are set before setContentView, below.
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN );
        /* connect to the router once onCreate is done */
        routerBound = handler.post( routerConnection );
        if(DebugFlags.debug) Log.d( "ActivitySetupBoard", "* bind-router * -- " + routerBound );
        /* build UI now */
        setContentView(R.layout.place_ships);
        soundPlayer = SoundManager.getInstance();
    }
    
    @Override
    public void onWindowFocusChanged( boolean hasFocus ){
        super.onWindowFocusChanged(hasFocus);
        if( hasFocus && profile != null ){
            // The help toast shows only before the first game played.
            if( profile.gamesPlayed <= 0 ) Notifier.showToastForDuration( this, R.string.tSetup_help, Toast.LENGTH_LONG );
        }
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(DebugFlags.debug) Log.d( "ActivitySetupBoard", "onDestroy()" );
        if( boardView != null ) boardView.clearBoard();
        if( routerBound ){
            handler.removeCallbacks( routerConnection );
            routerBound = false;
            if(DebugFlags.debug) Log.d( "ActivitySetupBoard", "* UNbind-router *" );
        }
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        if((!isFinishing())&&( soundPlayer != null )) soundPlayer.stopAmbient();
        // Effects are released on every pause and loaded again in onResume.
        SoundManager.getInstance().releaseEffects();
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        if(( soundPlayer != null )&&( profile != null )&&( profile.sfxEnabled ))
            soundPlayer.playAmbient( profile.sfxEnabled, R.raw.bgsound, profile.musicVolume );
        SoundManager.getInstance().loadEffects( this, BattleConstants.sfxIds );
    }
    
    private boolean routerBound = false;
    EventSource router = null;
    
    private Runnable routerConnection = new SetupRouterConnection( this );
    
    /** Hands the board's dump back to the caller as ActSetupBoard does; SetupBoardController calls it. */
    public final void finishWithDump( String dump ){
        // A null dump shows an error and finishes with no result set, so the caller gets the
        // default cancelled result.
        if( dump == null ){
            Notifier.showToast( this, R.string.Err_CreateBoardDump );
        } else {
            Intent intent = new Intent();
            intent.putExtra( "BoardDump", dump );
            setResult( RESULT_OK, intent );
        }
        finish();
    }
    
    /** Takes the router and the profiles from the application (no Service is bound), then builds the board. */
    static final class SetupRouterConnection implements Runnable {
        final ActivitySetupBoard setup;
        SetupRouterConnection( ActivitySetupBoard setup ){ this.setup = setup; }
        public void run(){
            TheApplication app = (TheApplication) setup.getApplication();
            setup.router = app.getEventSource();
            setup.profile = app.getProfile();
            if(DebugFlags.debug) Log.d( "ActivitySetupBoard", "* router connected *" );
            // Router and profile are set first because initBoard does nothing while either is
            // null.
            setup.initBoard();
            if(( setup.soundPlayer != null )&&( setup.profile.sfxEnabled ))
                setup.soundPlayer.playAmbient( true, R.raw.bgsound, setup.profile.musicVolume );
        }
    }
}
