/*
 * Runs the multiplayer lobby screen for a Wi‑Fi or Bluetooth duel, chosen by the "duelover" extra,
 * and leaves it once that link or the opponent goes away. onCreate registers the matching
 * link-state receiver, wires the three buttons, loads or hides the ad view and subscribes to the
 * application's event source. refreshOpponentUi shows the synced opponent or a waiting message,
 * enables the buttons to match, and keeps scheduling a poll task while no opponent profile exists.
 * Every exit path goes through askForFinish, which posts the exit task at most once. Activity
 * results chain board setup (request 41) into the battle board (request 43), then show the results
 * or rank-up dialog.
 */
package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.dalleno.board.SoundManager;
import com.dalleno.bridge.BridgeCallback;
import com.dalleno.bridge.BridgeEndpoint;
import com.dalleno.bridge.EventSource;

public class ActMultiplayer extends Activity {
	public static final String logTag = ActMultiplayer.class.getSimpleName();
	
	TheApplication app = null;
	Handler handler = null;
	Context context = null;
	private LayoutInflater inflater = null;
	private SharedPreferences prefs = null;
	/**
	 * Set just before the battle board is launched so onPause leaves the ambient sound playing;
	 * onResume clears it again.
	 */
	boolean leavingActivity = false;
	
	private SoundManager audioPlayer = null;
	
	WifiManager wifiManager = null;
	
	boolean hideAds = false;
	/**
	 * Starts true so the first onResume defers background sound until the window actually gains
	 * focus.
	 */
	private boolean windowUnfocused =true;
	private boolean pendingResume = false;
	boolean hasPendingGame = false;
	boolean battleRunning = false;
	EventSource netBridge = null;
	Button continueButton = null;
	Button playNewButton = null;
	Button disconnectButton = null;
	String pendingMessage = null;
	/**
	 * Only askForFinish sets this; once it is true, later finish requests are logged as redundant
	 * and post nothing.
	 */
	boolean finishRequested = false;
	View.OnClickListener playNewListener = new MultiplayerNewGameClickListener(this);
	View.OnClickListener continueListener = new MultiplayerContinueClickListener(this);
	View.OnClickListener disconnectListener = new MultiplayerFinishClickListener(this);
	/**
	 * Opponent profile for this activity.
	 */
	PlayerProfile opProfile = null;
	/**
	 * Local player profile.
	 */
	private PlayerProfile localProfile = null;
	String netSetupKey = "NetSetup";
	/**
	 * Must be nonzero before a profile broadcast or a battle start is allowed.
	 */
	int opponentId = 0;
	/**
	 * Zero means the setup listener has not been registered with the bridge yet; attachNetListener
	 * replaces it with the returned handle.
	 */
	int bridgeHandle = 0;
	BridgeEndpoint netListener =  new NetSetupComponentListener(this);
	int unsetId = -1;
	int savedId = unsetId;
	/**
	 * Callbacks from the network bridge.
	 */
	BridgeCallback bridgeListener = new MultiplayerBridgeListener(this);
	AdRequest adRequest = null;
	private WifiStateReceiver wifiObserver = null;
	private BluetoothStateReceiver bluetoothObserver = null;
	private int duelType;
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (TheApplication) getApplication();
		netBridge = app.getEventSource();
		localProfile = app.getProfile();
		if (DebugFlags.logDebug) Log.d(logTag, "onCreate");
		
		context = this;
		handler = new Handler();
		hideAds = this.getIntent().getBooleanExtra("na", hideAds );
		// Defaults to 1 when the extra is absent; 1 selects the Wi‑Fi receiver and 2 the Bluetooth
		// receiver below.
		duelType = this.getIntent().getIntExtra("duelover", 1);
		
		if (duelType == 1) {
			wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		} else if (duelType == 2) {
		}
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		prefs = getSharedPreferences(BattleConstants.shortSetKey, 0);
		setContentView(R.layout.multiplayer_view);
		
		audioPlayer=SoundManager.getInstance();
		
		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if (duelType == 1) {
			wifiObserver = new WifiStateReceiver(this);
			if (wifiObserver != null)
				wifiObserver.setRegistered(true);
		} else if (duelType == 2) {
			bluetoothObserver = new BluetoothStateReceiver(this);
			if (bluetoothObserver != null)
				bluetoothObserver.setRegistered(true);
		}
			
		// Any duelType other than 1 or 2 leaves both receivers null; the buttons then stay
		// unassigned, so refreshOpponentUi, which dereferences them, is skipped.
		if (wifiObserver == null && bluetoothObserver == null) {
			this.askForFinish("cannot create network observer");
		} else {
			// prepare user interface
			playNewButton = (Button)findViewById(R.id.bWifi_playNew);
			playNewButton.setOnClickListener(playNewListener);
			continueButton = (Button)findViewById(R.id.bWifi_continue);
			continueButton.setOnClickListener(continueListener);
			disconnectButton = (Button)findViewById(R.id.bWifi_disconnect);
			disconnectButton.setOnClickListener(disconnectListener);
			
			AdView adView = (AdView)this.findViewById(R.id.adMob);
			if (adView != null) {
				if (hideAds) 
				{
					adView.c();
					adView.setVisibility( View.INVISIBLE);
					adView.setEnabled(false);
				} else {
					// Initiate a generic request to load ad
					adRequest = new AdRequest();
					adRequest.a(AdRequest.a);
					adRequest.a("YOUR_TEST_DEVICE_ID");
					// Load the adView
					adView.a(adRequest);
				}
			}
			refreshOpponentUi();
		}
		// wait network
		netBridge.registerConsumer(bridgeListener);
		
	}
	
	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (DebugFlags.logDebug) Log.d(logTag, "onDestroy: finishing: " + isFinishing());
		unregisterListeners();
	}

	final void unregisterListeners() {
		if (netBridge != null) {
			netBridge.unregisterComponent(netListener);
			netBridge.unregisterConsumer(bridgeListener);
			// Released on every destroy, including configuration restarts, since onDestroy calls
			// this without checking isFinishing.
			netBridge.release("ActivityMultiplayer::onDestroy()");
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (DebugFlags.logDebug) Log.d(logTag, "onResume");
		leavingActivity = false;
		if (duelType == 1 && wifiObserver != null)
			wifiObserver.setRegistered(true);
		if (duelType == 2 && bluetoothObserver != null)
			bluetoothObserver.setRegistered(true);
		// Sound starts only with a focused window; otherwise onWindowFocusChanged starts it once
		// focus arrives.
		if (windowUnfocused) {
			pendingResume = true;
		} else {
			playBackgroundSound();
		}
		// Each resume schedules a retry task 500 ms later.
		handler.postDelayed(new MultiplayerRetryTask(this), 500);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		windowUnfocused = !hasFocus;
		// Clearing pendingResume first keeps later focus changes from restarting the sound.
		if (hasFocus && pendingResume) {
			pendingResume = false;
			playBackgroundSound();
		}
	}

	private void playBackgroundSound() {
		if (app.soundManager != null && !app.soundManager.isAmbientPlaying()) {
			// Needs a valid profile (id 0 or above) with sound effects on; the music volume comes
			// from the same profile.
			if ((app.getProfile().profileId >= 0) && app.getProfile().sfxEnabled) {
				app.soundManager.playAmbient(app.getProfile().sfxEnabled, R.raw.bgsound, app.getProfile().musicVolume);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();    
		if (DebugFlags.logDebug) Log.d(logTag, "onPause");
        // Ambient sound is stopped only on a plain pause; it keeps playing while finishing or
        // while switching to the battle board.
        if (!isFinishing() && !leavingActivity && audioPlayer != null) 
        	 audioPlayer.stopAmbient(); 
		if (duelType == 1 && wifiObserver != null)
			wifiObserver.setRegistered(false);
		if (duelType == 2 && bluetoothObserver != null)
			bluetoothObserver.setRegistered(false);
	}

	final void refreshOpponentUi() {
		
		// check saved game in Public Files
		if (localProfile != null) {
			// The saved-game file name is the fPendingNetGame string followed by the profile id,
			// so profile 7 looks for that string plus "7".
			String pendingNetGame = getResources().getString(R.string.fPendingNetGame) + localProfile.profileId;
			hasPendingGame = Notifier.hasFile(context, pendingNetGame);
		} else hasPendingGame = false;
		
		// compose UI
		if (opProfile != null) {
			// Relies on rank strings and pog drawables having consecutive resource ids: rank 3
			// resolves to rank_0 + 3 and pog_0 + 3.
			String rankName = getString(R.string.rank_0 + opProfile.rank);
			((TextView) findViewById(R.id.Wifi_opRank)).setText(rankName);
			((TextView) findViewById(R.id.Wifi_opNick)).setText(opProfile.name + " (" + opProfile.score + ")");
			((ImageView) findViewById(R.id.fWifi_pog)).setImageResource(R.drawable.pog_0 + opProfile.rank);
		} else {
			((TextView) findViewById(R.id.Wifi_opRank)).setText("");
			((TextView) findViewById(R.id.Wifi_opNick)).setText(R.string.BattleAwaitOpponentBoard);
			((ImageView) findViewById(R.id.fWifi_pog)).setImageResource(0);
		}
		
		playNewButton.setEnabled(opProfile != null);
		// Continue needs both an opponent and a saved game for the local profile.
		continueButton.setEnabled(opProfile != null && hasPendingGame);
		
		// Each refresh without a bridge or synced opponent schedules another poll in 3 s, giving a
		// repeating poll as long as the task refreshes again.
		if (netBridge == null || app.getOpProfile() == null) {
			handler.postDelayed(new MultiplayerPollTask(this), 3000);
		}
	}
	
	final void askForFinish(String cause) {
		Log.i(logTag, "askForFinish, cause: " + cause + (finishRequested ? " [redundant]" : ""));
		if (!finishRequested) {
			finishRequested = true;
			// Posted rather than run directly, so the exit happens after the current callback
			// returns.
			handler.post(new MultiplayerExitTask(this));
		}
	}

	/**
	 * Finishes the activity when the network bridge or the opponent profile is missing.
	 */
	final void checkConnection() {
		if (netBridge == null) {
			askForFinish("Still no router service!");
		} else if (netBridge.getBridgeCount() == 0) {
			askForFinish("No one active NetBridge");
		} else if (app.getOpProfile() == null) {
			askForFinish("Still no valid op-profile synced");
		} else if (DebugFlags.logDebug) {
			Log.d(logTag, "Have op-profile: " + app.getOpProfile().toString());
		}
	}

	final void onBluetoothStateChanged(int state) {
		if (state == BluetoothAdapter.STATE_OFF) {
			askForFinish("Bluetooth has gone!");
		} else if (state == BluetoothAdapter.STATE_ON) {
			handler.post(new MultiplayerBluetoothReadyTask(this));
		}
	}

	final void announceProfileUpdate() {
		// Broadcasts only after the setup listener is registered and an opponent is known.
		if (bridgeHandle != 0 && opponentId != 0) {
			netBridge.sendProfileToAll(app.getProfile());
		}
	}

	/**
	 * Registers the setup listener once and takes the synced opponent profile.
	 */
	final void attachNetListener() {
		// The check and the registration run under one lock, so concurrent callers register the
		// listener only once.
		synchronized (netListener) {
			if (bridgeHandle == 0) {
				bridgeHandle = netBridge.registerComponent(netListener);
				opProfile = app.getOpProfile();
			}
		}
		refreshOpponentUi();
	}

	final void updateWifiState() {
		boolean connected = false;
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		// A null connection info counts as IP 0; the link is up only with a nonzero IP and Wi‑Fi
		// enabled, unless DebugFlags.forceWifi overrides it.
		if (((connectionInfo != null ? connectionInfo.getIpAddress() : 0) != 0 && wifiManager.isWifiEnabled()) || DebugFlags.forceWifi) {
			connected = true;
		}
		if (DebugFlags.logDebug) Log.d(logTag, "updateWifiState(), to:" + connected);
		if (!connected) {
			askForFinish("WiFi has gone!");
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case 41:
			if (resultCode != RESULT_OK) {
				Log.w( logTag, "Setup board activity finished, NOT OK.");
			} else {
				if (data != null && data.hasExtra("BoardDump")) {
					String dump = data.getStringExtra("BoardDump");
					// Starting a battle needs the bridge, a synced opponent profile and a nonzero
					// opponentId; missing any of them ends the activity.
					if (netBridge != null && app.getOpProfile() != null && opponentId != 0) {
						leavingActivity = true;
						battleRunning = true;
						Intent next = new Intent(ActMultiplayer.this, ActBattleBoard.class);
						next.putExtra("BoardDump", dump);
						next.putExtra("na", hideAds);
			            startActivityForResult(next, 43);
					} else {
						this.askForFinish("Try starting game with invalid opponent!");
					}
					// Returning here skips the reset task, because the battle board is now in
					// front.
					return;
				} else {
					Log.e( logTag, "Setup board activity has exit, but board is not valid!");
				}
			}
			break;
		case 43:
			if (resultCode != RESULT_OK) {
				Log.w( logTag, "Battle activity has exit, but the game not finished!");
			} else {
				// A positive mergeCount means results were recorded: the profile is saved, then
				// dialog 4 (rank upgrade) shows if rankIndex is positive, otherwise dialog 3
				// (results).
				if (app.getStats().mergeCount > 0) {
					if (localProfile != null) localProfile.save(prefs);
					if (app.getStats().rankIndex > 0) showDialog(4);
					else showDialog(3);
				}
				if (DebugFlags.logDebug) Log.d( logTag, "result duel-battle.");
			}
			battleRunning = false;
			break;
		}
		// Reached for a failed setup, any battle result and unknown request codes; the reset runs
		// 500 ms later.
		handler.postDelayed(new MultiplayerResetTask(this), 500);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 3:
			dialog = GameResults.createResultsDialog(ActMultiplayer.this, inflater, new MultiplayerCancelDialogListener(this));
			// Built up front so onPrepareDialog can fill its views before the first show.
			dialog.create(); // filled (onPrepareDialog) before it shows
			break;
		case 4:
			dialog = GameResults.createRankUpgradeDialog(ActMultiplayer.this, inflater, new MultiplayerShowDialogListener(this));
			dialog.create();
			break;
		}
		return dialog;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		switch (id) {
			case 3:
				app.getStats().fillResultsDialog(dialog);
				// Stats are cleared after the results dialog is filled; the rank-upgrade path
				// leaves them untouched here.
				app.getStats().reset();
			break;
			case 4:
				app.getStats().fillRankUpgradeDialog(context, dialog);
			break;
		}
	}
}
