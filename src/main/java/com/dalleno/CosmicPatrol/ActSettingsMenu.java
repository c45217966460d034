package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class ActSettingsMenu extends Activity{

public static final String TAG = ActSettingsMenu.class.getSimpleName();

private TheApplication app = null; //game cache
private CheckBox soundCheckBox = null;
private CheckBox sfxCheckBox = null;
private CheckBox vibrationCheckBox = null;
private CheckBox directShootCheckBox = null;
private CheckBox debugLogCheckBox = null;
private CheckBox btServerCheckBox = null;
private boolean windowUnfocused = true; //whether the window lost its focus
private boolean pendingResume = false; //if something would be in need of reloading (after losing and again getting window focus during onPaused/onResumed cycles)

private PlayerProfile profile = null;
private int changeFlags = 0;

////////////////////////////////////////////////////////////////////
//lifecycle: start
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	app = (TheApplication)getApplication();
    profile = app.getProfile();
    // Without a profile the activity ends before any view is set up.
    if(profile == null) {
    	Log.e(TAG, "No valid profile! Abort.");
        finish();
        return;
    }
    setContentView(R.layout.settings_act);
    //show the upgrade block unless this is the variant build
    if(!app.isVariant()) {
    	findViewById(R.id.cfg_blk_upgrade).setVisibility(View.VISIBLE);
    }

	//setup settings controls
	soundCheckBox = (CheckBox)findViewById(R.id.cfg_sound).findViewById(R.id.cfg_soundChecker);
	sfxCheckBox = (CheckBox)findViewById(R.id.cfg_sfx).findViewById(R.id.cfg_sfxChecker);
	vibrationCheckBox = (CheckBox)findViewById(R.id.cfg_vibration).findViewById(R.id.cfg_vibrChecker);
	directShootCheckBox = (CheckBox)findViewById(R.id.cfg_directShoot).findViewById(R.id.cfg_shootChecker);
	debugLogCheckBox = (CheckBox)findViewById(R.id.cfg_logdeb).findViewById(R.id.cfg_logdebChecker);
	{
		View v = findViewById(R.id.cfg_btServer);
		btServerCheckBox = (CheckBox)v.findViewById(R.id.cfg_btServerChecker);
		//disable insecure server option for old devices
	    if(Build.VERSION.SDK_INT < 10) {
	    	Log.w(TAG, "Disable insecure bt-server! Reason: too old OS: "+Build.VERSION.SDK_INT);
	    	btServerCheckBox.setEnabled(false);
			//explain why the option is disabled
	    	TextView tv = (TextView)v.findViewById(R.id.cfg_itemHelp);
	    	tv.setText(R.string.cfg_btsrv_tooold);
	    }
	}
	
}

@Override
public void finish() {
	super.finish();
}

////////////////////////////////////////////////////////////////////
@Override
public void onWindowFocusChanged(boolean hasFocus) {
	super.onWindowFocusChanged(hasFocus);
	windowUnfocused = !hasFocus;
	// The boxes are re-read from the profile on every focus gain. setChecked does not invoke the
	// click handler, so this sets no change flag.
	if(hasFocus) {
		//something happened while we weren't working
		if(pendingResume) {
			pendingResume = false;
			playBackgroundMusic();
		}
		//re-init checker states
		soundCheckBox.setChecked(profile.sfxEnabled);
		sfxCheckBox.setChecked(profile.musicEnabled);
		vibrationCheckBox.setChecked(profile.hintsEnabled);
		directShootCheckBox.setChecked(profile.animationsEnabled);
		debugLogCheckBox.setChecked(DebugFlags.debugLogging);
		btServerCheckBox.setChecked(profile.extraFlag);
	}
}

@Override
protected void onResume() {
	super.onResume();
	
	Log.d(TAG, "onResume()");
	
	//activity might be resumed but the window isn't focused yet
	//this also happens when user is going into system menus while we are running
	if(windowUnfocused) {
		pendingResume = true;
	} else {
	  playBackgroundMusic();
	}
}

@Override
protected void onPause() {
	if(DebugFlags.debugLogging) Log.d(TAG, "onPause, finishing: "+isFinishing());
	// Settings are stored only when leaving, and only if bit 0 was set by a toggle.
	if(isFinishing()){
		//test if settings have been changed
		if((changeFlags & 1) != 0) {
			//save all settings
			SharedPreferences sp = getSharedPreferences(BattleConstants.shortSetKey, 0);
			app.getProfile().save(sp);
		}
	} else {
		if(app.soundManager != null) {
			app.soundManager.stopAmbient();
		}
	}
	super.onPause();
}


////////////////////////////////////////////////////////////////////
private void playBackgroundMusic() {
	  //play bgm depending on sound setting
	  if(app.soundManager != null && !app.soundManager.isAmbientPlaying()) {
		  // Starts music only when nothing is playing, so it does not restart on each resume.
		  app.soundManager.playAmbient(profile.sfxEnabled, R.raw.bgsound, profile.musicVolume);
	  }
}

////////////////////////////////////////////////////////////////////
//handle back command
@Override
public boolean onKeyDown(int keyCode, KeyEvent event){
	// The result is set before the default handler finishes the activity, so the caller receives
	// it. This runs on every back press, repeats included.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	  //hand back the result before leaving
	  returnResult();
	}
	return super.onKeyDown(keyCode, event);
}

private void returnResult(){
	Intent ret = new Intent();
	// The caller gets the serialized profile plus the change bits.
	ret.putExtra("pf", profile.serialize());
	ret.putExtra("setChg", changeFlags);
	setResult(RESULT_OK, ret);
}
////////////////////////////////////////////////////////////////////
//onClick handler
public void myClickHandler(View v){
	switch(v.getId()) {
	case R.id.cfg_soundChecker:
		// changeFlags bits: 1 save, 2 install upgrade, 4 email, 8 rate, 16 visit market or report.
		// Toggling sound and then pressing rate returns 1|8 = 9.
		changeFlags |= 1; //enable save
		profile.sfxEnabled = soundCheckBox.isChecked();
		// Called without an isPlaying check, so the new setting takes effect at once.
		if(app.soundManager != null) app.soundManager.playAmbient(profile.sfxEnabled, R.raw.bgsound, profile.musicVolume);
		break;
	case R.id.cfg_sfxChecker:
		changeFlags |= 1; //enable save
		profile.musicEnabled = sfxCheckBox.isChecked();
		break;
	case R.id.cfg_vibrChecker:
		changeFlags |= 1; //enable save
		profile.hintsEnabled = vibrationCheckBox.isChecked();
		break;
	case R.id.cfg_shootChecker:
		changeFlags |= 1; //enable save
		profile.animationsEnabled = directShootCheckBox.isChecked();
		break;
	case R.id.cfg_btServerChecker:
		changeFlags |= 1; //enable save
		profile.extraFlag = btServerCheckBox.isChecked();
		break;
	case R.id.cfg_doVisitMarket:
		changeFlags |= 1 << 4; //setup visit-market
		returnResult();
		//leave the settings
		finish();
		break;
	case R.id.cfg_doUpgradeGame:
		changeFlags |= 1 << 1; //enable install-upgrade
		returnResult();
		//leave the settings
		finish();
		break;
	case R.id.cfg_doRateGame:
		changeFlags |= 1 << 3; //enable forward to market
		returnResult();
		//leave the settings
		finish();
		break;
	case R.id.cfg_doEmail:
		changeFlags |= 1 << 2; //enable forward to email
		returnResult();
		//leave the settings
		finish();
		break;
	case R.id.cfg_doReport:
		changeFlags |= 1 << 4; //same flag as visit-market
		returnResult();
		//leave the settings
		finish();
		break;
	case R.id.cfg_logdebChecker:
		// The debug flag changes no bit in changeFlags, so it is neither saved nor reported to the
		// caller.
		DebugFlags.debugLogging = debugLogCheckBox.isChecked();
		break;
	default:
		break;
	}

}

}
