/*
 * Edits a copy of the game settings and the player profile passed in as the "gs" and "pf" extras,
 * and on the Back key returns both as the result in the same encoded forms. Clicks write straight
 * into the copies, and each time the window gains focus the radio buttons and checkboxes are set
 * again from them. If either extra fails to decode, the activity finishes before any view is
 * built.
 */
package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.dalleno.board.SoundManager;

import java.util.Random;

public class ActivitySettingsMenu extends Activity {
    
    private boolean hideAds = false;
    
    private RadioButton easyButton = null;
    private RadioButton normalButton = null;
    private CheckBox markerCheck = null;
    private CheckBox soundCheck = null;
    private CheckBox sfxCheck = null;
    private CheckBox vibrationCheck = null;
    private PlayerProfile profile = new PlayerProfile();
    /**
     * Given its own Random; onCreate replaces its values from the "gs" extra.
     */
    private GameSettings settings = new GameSettings( new Random());
    private SoundManager soundPlayer = null;
    
    /**
     * Dispatches by view id; armada 0 is easy and 1 is normal, the same mapping
     * onWindowFocusChanged uses for the radio buttons.
     */
    public void myClickHandler( View view ){
        switch( view.getId() ){
            case( R.id.cfg_btn_easy ):
                settings.armada = 0;
                break;
            case( R.id.cfg_btn_normal ):
                settings.armada = 1;
                break;
            case( R.id.cfg_markerChecker ):
                // A checked box maps to nearTags 0, unchecked to 1; onWindowFocusChanged reads
                // it back the same way.
                settings.nearTags = markerCheck.isChecked() ? 0 : 1;
                break;
            case( R.id.cfg_soundChecker ):
                // soundCheck drives sfxEnabled, the flag passed to playAmbient, and the new value
                // goes to playAmbient at once.
                profile.sfxEnabled = soundCheck.isChecked();
                if( soundPlayer != null )
                    soundPlayer.playAmbient( profile.sfxEnabled, R.raw.bgsound, profile.musicVolume );
                break;
            case( R.id.cfg_sfxChecker ):
                // sfxCheck drives musicEnabled and vibrationCheck drives hintsEnabled;
                // onWindowFocusChanged reads the same pairs back.
                profile.musicEnabled = sfxCheck.isChecked();
                break;
            case( R.id.cfg_vibrChecker ):
                profile.hintsEnabled = vibrationCheck.isChecked();
                break;
        }
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        hideAds = getIntent().getBooleanExtra( "na", false );
        String strData = getIntent().getStringExtra("gs");
        String strPf = getIntent().getStringExtra("pf");
        if (!settings.fromBase64( strData )){
            Log.e( "ActivitySettingsMenu", "Failed to restore game-settings! Abort." );
            finish();
        } else if (!profile.deserialize( strPf )){
            Log.e( "ActivitySettingsMenu", "Failed to restore profile! Abort." );
            finish();
        } else {
            setContentView(R.layout.settings_menu);
            View leftPanel = findViewById( R.id.cfg_armada );
            easyButton = (RadioButton) leftPanel.findViewById( R.id.cfg_btn_easy );
            normalButton = (RadioButton) leftPanel.findViewById( R.id.cfg_btn_normal );
            markerCheck = (CheckBox) findViewById( R.id.cfg_marker ).findViewById( R.id.cfg_markerChecker );
            soundCheck = (CheckBox) findViewById( R.id.cfg_sound ).findViewById( R.id.cfg_soundChecker );
            sfxCheck = (CheckBox) findViewById( R.id.cfg_sfx ).findViewById( R.id.cfg_sfxChecker );
            vibrationCheck = (CheckBox) findViewById( R.id.cfg_vibration ).findViewById( R.id.cfg_vibrChecker );
            soundPlayer = SoundManager.getInstance();
        }
    }
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ){
        if( keyCode == KeyEvent.KEYCODE_BACK ){
            // The result is set here on the Back key, before the activity finishes; leaving any
            // other way sets no result.
            Intent resultData = new Intent();
            resultData.putExtra ("gs", settings.toBase64());
            resultData.putExtra ("pf", profile.serialize());
            ActivitySettingsMenu.this.setResult( Activity.RESULT_OK, resultData );
        }
        return super.onKeyDown( keyCode, event );
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        if((!isFinishing())&&( soundPlayer != null )) soundPlayer.stopAmbient();
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        if(( soundPlayer != null )&&( profile.sfxEnabled ))
            soundPlayer.playAmbient( profile.sfxEnabled, R.raw.bgsound, profile.musicVolume );
    }
    
    @Override
    public void onWindowFocusChanged( boolean hasFocus ){
        super.onWindowFocusChanged( hasFocus );
        if( hasFocus ){
            // Done on focus rather than in onCreate, so the controls are reset from the copies
            // after every return to the window.
            boolean normalFlag = settings.armada == 1;
            easyButton.setChecked( !normalFlag );
            normalButton.setChecked( normalFlag );
            markerCheck.setChecked( settings.nearTags == 0 );
            soundCheck.setChecked( profile.sfxEnabled );
            sfxCheck.setChecked( profile.musicEnabled );
            vibrationCheck.setChecked( profile.hintsEnabled );
        }
    }

}
