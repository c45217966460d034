/*
 * Shows a demo reminder screen with two exit buttons. At creation one button, picked by the parity
 * of the current time, is hidden and the other is disabled. A ReminderEnabler is posted 500 ms
 * after each focus gain. The buy action backs up settings, finishes the screen and opens the store
 * page for the extended game.
 */
package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class ActDemoReminder extends Activity {
	public static final String logTag = ActDemoReminder.class.getSimpleName();

	public final String fullGameUrl = DebugFlags.samsungStore ?
			 "samsungapps://ProductDetail/com.dalleno.CosmicPatrol" :
			 "market://details?id=com.dalleno.CosmicPatrol";

	/**
	 * The store scheme is chosen by a DebugFlags switch; the buy case opens this address.
	 */
	public final String exGameUrl = DebugFlags.samsungStore ?
			"samsungapps://ProductDetail/com.dalleno.CosmicPatrolEx" :
			"market://details?id=com.dalleno.CosmicPatrolEx";

	Button exitButton = null;
	private Handler		handler	  = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demo);

		handler = new Handler();

		Button hide = null;
		// An even millisecond count keeps demo_exit2 as the exit button, an odd one keeps
		// demo_exit1.
		if ((System.currentTimeMillis() & 1) == 0) {
			// even
			hide = (Button)findViewById( R.id.demo_exit1 );
			exitButton = (Button)findViewById( R.id.demo_exit2 );
		}
		else {
			hide = (Button)findViewById( R.id.demo_exit2 );
			exitButton = (Button)findViewById( R.id.demo_exit1 );
		}

		// Hiding and disabling happen only when both buttons are found in the layout.
		if (hide != null && exitButton != null) {
			hide.setVisibility(View.GONE);
			exitButton.setEnabled( false );
		}
	}

	public void btnMoreApps(View v) {
		startActivity(new Intent(this, ActMoreapps.class));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			// Posted on every focus gain, so repeated focus changes queue more than one enabler.
			handler.postDelayed(new ReminderEnabler(this), 500);
		}
	}

	public void clickHandler(View target) {
		switch (target.getId()) {
		case R.id.demo_idur_info:
			startActivity(new Intent(this, ActIdurReminder.class));		
			break;
		case R.id.demo_buy:
			  String requestUrl = exGameUrl;
			  // A failed backup only shows a warning; the store page is still opened.
			  if (!Notifier.backupSettings(this, BattleConstants.autoBackupFileName)) {
				  Notifier.showToastForDuration(this, R.string.autobkup_failed,
						  Toast.LENGTH_LONG);
			  }
			  Uri uri = Uri.parse(requestUrl);
			  Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
			  try {
				  // The screen finishes before the store starts, and if no activity handles the
				  // address it shows a toast instead.
				  finish();
				  startActivity(intent);
			  } catch (ActivityNotFoundException anf) {
				  Log.e(	logTag,
						  "Failed to start action_view! " + anf);
				  Toast.makeText(this, "sorry, no market!", Toast.LENGTH_SHORT ).show();
				  finish();
			  }
			  break;
		case R.id.demo_exit2:
		case R.id.demo_exit1:
			finish();
			break;
		}
	}
}
