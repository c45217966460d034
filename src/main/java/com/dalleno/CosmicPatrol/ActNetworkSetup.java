/*
 * Runs the lobby screen where a multiplayer match over WiFi or Bluetooth is set up, with host mode
 * and network type taken from the intent extras read in onCreate. A small state machine (NET_OFF,
 * LISTEN, CONNECTING, PLAY) drives the router. changeState applies a transition at once, while
 * setNextState and requestNetworkReset post work to the UI handler, so it runs after the current
 * callback. resetNetwork re-reads WiFi or Bluetooth availability and moves to LISTEN or NET_OFF.
 * The fields state, nextState, resetting and resetCount are shared by these paths and by the
 * helper tasks and listeners built with this activity; entering PLAY with a selected index starts
 * ActMultiplayer and leaves the network running.
 */
package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalleno.board.SoundManager;
import com.dalleno.bridge.BridgeCallback;
import com.dalleno.bridge.EventSource;

import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ActNetworkSetup extends Activity
{
	static final String TAG = ActNetworkSetup.class.getSimpleName();

	TheApplication app = null;
	Handler handler = null;
	Context context = null;
	private ProgressDialog progressDialog;
	private boolean isHost = false;
	int netType = 1;  // 1 = WiFi, 2 = Bluetooth

	private WifiManager wifiManager = null;
	private BluetoothAdapter btAdapter = null;

	private LayoutInflater inflater = null;
	
	/**
	 * savedIndex holds the list position of the chosen device; invalidIndex (-1) means none, and
	 * STATE_PLAY only starts the match when an index is set.
	 */
	int invalidIndex = -1;
	int savedIndex = invalidIndex;
	private String ssid = null;
	/**
	 * Loopback text shown until updateWifiState first formats the real address.
	 */
	String ipAddress = "127.0.0.1";
	/**
	 * Prefilled into the manual-connect dialog; updateWifiState sets it to the local subnet
	 * prefix, e.g. "192.168.1.", so only the last octet has to be typed.
	 */
	String remoteIp = null;
	String fatalMessage = null;
	/**
	 * Counts resets since the last entry into STATE_PLAY; resetNetwork finishes the activity on
	 * the 13th, when the count first exceeds maxResets.
	 */
	int resetCount = 0;
	int maxResets = 12;
	
	/**
	 * Listening port for the WiFi server; nextTcpPort moves it up in steps of 12.
	 */
	int tcpPort = 4858;
	/**
	 * Port for outgoing manual connections; starts equal to tcpPort and changes only through the
	 * dialog.
	 */
	int manualPort = tcpPort;

	boolean networkAvailable = false;

	/**
	 * Starts true so the first onResume defers music until onWindowFocusChanged reports focus.
	 */
	private boolean windowUnfocused = true;
	private boolean resumeSoundPending = false;

	private SoundManager soundManager = null;
	
	// network related:
	EventSource router = null;
	volatile NetState state = NetState.STATE_NET_OFF;
	/**
	 * NEXTSTATE_done means no posted transition is pending; setNextState warns when it overwrites
	 * anything else.
	 */
	volatile NetState nextState = NetState.NEXTSTATE_done;
	private int connectTimeoutMs = 8000;  // connection must be established before this timeout.

	/**
	 * Reads the remote IP and port from the manual-connect dialog and posts a move to
	 * STATE_CONNECTING; the IP text is used as typed, without checks.
	 */
	DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog, final int id) 
		{
			if( Config.VERBOSE )
				Log.d(TAG, "Connect manually");

			if( router == null )
			{
				Log.e(TAG, "No router, abort connection attempt!");
				return;
			}
      
      TextView idContent = (TextView)((Dialog)dialog).findViewById(R.id.Net_ipContent);
      if( idContent != null )
      {
        remoteIp = idContent.getText().toString();
      
        idContent = (TextView)((Dialog)dialog).findViewById(R.id.Net_portContent);
        if( idContent != null )
        {
          String value = idContent.getText().toString().trim();
          if( Config.VERBOSE )
            Log.d(TAG, "Manual remote port: " + value);
          
          // An empty port field keeps the previous manualPort. Non-numeric text is refused as an
          // invalid port, and no connection is tried.
          if( value != null && value.length() > 0 )
          {
            try { manualPort = Integer.parseInt(value); }
            catch( NumberFormatException e ) { Notifier.showToast(context, R.string.ErrNet_InvalidPort); return; }
          }
        }
      }
      
      if( Config.VERBOSE )
        Log.d(TAG, "Try to connect manually, remote IP: " + remoteIp + ", port: " + manualPort);
      // The connection itself is started later, from the CONNECTING transition.
      setNextState(NetState.STATE_CONNECTING);
    }
  };
	
	String btTargetName = null;		// remote device name
	/**
	 * Remembers the tapped device name and index; if this side runs no server it posts
	 * STATE_CONNECTING, otherwise it connects at once without a state change.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> av, View v, int index, long arg)
		{
			btTargetName = (String) av.getItemAtPosition(index);
			if( Config.VERBOSE )
				Log.i(TAG, "connect to index: " + index + ", " + btTargetName + ", isHost: " + isHost);
			
			if( savedIndex == index ) {
				if( Config.VERBOSE )
					Log.d(TAG, "connect: user clicked the same item!");
			}
			savedIndex = index;
			if( !router.isServerRunning() ) {
				setNextState(NetState.STATE_CONNECTING);
			} else
				connectToBtDevice();
		}
	};

	// network changes monitoring
	volatile boolean resetting = false;
	/**
	 * Receives router events and is also the monitor held by the LISTEN branch of changeState and
	 * by resetNetwork, so a server start and a reset do not overlap across threads.
	 */
	BridgeCallback routerListener = new NetworkSetupBridgeListener(this);

	/**
	 * Only the receiver that matches netType is created; the other stays null.
	 */
	private NetworkSetupWifiReceiver wifiReceiver = null;
	private NetworkSetupBluetoothReceiver btReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (TheApplication)getApplication();

		router = app.getEventSource();
		app.getProfile();
		if( Config.DEBUG )
			Log.d(TAG, "onCreate");
		
		context = this;
		handler = new Handler();
		// Extra "na" sets host mode and "duelover" the network type (1 WiFi, 2 Bluetooth); missing
		// extras keep false and 1.
		isHost = getIntent().getBooleanExtra("na", isHost);
		netType = getIntent().getIntExtra("duelover", 1);
		
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		if( netType == 1 ) {
			wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			wifiReceiver = new NetworkSetupWifiReceiver(this);
			setContentView(R.layout.setup_wifi);
		} else if( netType == 2 ) {
			btAdapter = BluetoothAdapter.getDefaultAdapter();
			btReceiver = new NetworkSetupBluetoothReceiver(this);
			setContentView(R.layout.setup_bt);
		} else {
			Log.e(TAG, "Unknown network type! Abort...");
			finish();
			return;
		}

		soundManager = SoundManager.getInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if( Config.DEBUG )
			Log.d(TAG, "onStart");

		// Registers only the receiver for the active network type; onStop unregisters the same
		// one.
		if( netType == 1 ) {
			if( wifiReceiver != null )
				wifiReceiver.setRegistered(true);
		} else if( netType == 2 ) {
			if( btReceiver != null )
				btReceiver.setRegistered(true);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if( Config.DEBUG )
			Log.d(TAG, "onResume, state: " + state);

		// After 500 ms the reset reads the current network and enters LISTEN or NET_OFF.
		requestNetworkReset("onResume", 500);
		
		if( router != null ) {
			int activeCount = router.getBridgeCount();
			if( Config.DEBUG )
				Log.d(TAG, "onResume, has active connections: " + activeCount);
		}

		// music:
		if( windowUnfocused )
			resumeSoundPending = true;  // delayed start only in onWindowFocusChanged
		else
			playBackgroundSound();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if( Config.DEBUG )
			Log.d(TAG, "onPause, state: " + state);

		// A reset still pending from onResume would restart the server in the background; onResume
		// requests it again.
		handler.removeCallbacksAndMessages(null);
		// The removed task was the one that would clear this flag; left true, requestNetworkReset
		// would ignore the request made in onResume.
		resetting = false;

		// In PLAY the match activity takes over, so the network stays up; otherwise the router is
		// shut down through a posted transition.
		if( state != NetState.STATE_PLAY )
			setNextState(NetState.STATE_NET_OFF);

		networkAvailable = false;

		// Music keeps playing into the match and while the activity finishes.
		if( state != NetState.STATE_PLAY && !isFinishing() && soundManager != null )
			soundManager.stopAmbient();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if( Config.DEBUG )
			Log.d(TAG, "onStop");
		
		if( netType == 1 ) {
			if( wifiReceiver != null )
				wifiReceiver.setRegistered(false);
		} else if( netType == 2 ) {
			if( btReceiver != null )
				btReceiver.setRegistered(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if( Config.DEBUG )
			Log.d(TAG, "onDestroy, state: " + state);

		// Applied directly rather than posted, since a handler task could run after the activity
		// is gone; NET_OFF unregisters the listener and disables networking.
		changeState( NetState.STATE_NET_OFF );
		networkAvailable = false;
	}

	// ==================================================================================
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		windowUnfocused = !hasFocus;
		if( hasFocus )
		{
			if( resumeSoundPending ) {
				resumeSoundPending = false;  // before!
				playBackgroundSound();
			}
			
			updateView();
		}
	}
	
	private void playBackgroundSound()
	{
		// Plays only if nothing is playing yet, profileId is non-negative and music is enabled.
		if( app.soundManager != null && !app.soundManager.isAmbientPlaying()
				&& app.getProfile().profileId >= 0
				&& app.getProfile().musicEnabled )
			app.soundManager.playAmbient(app.getProfile().musicEnabled, R.raw.bgsound, app.getProfile().musicVolume);
	}
  
  final void setNextState(NetState newState)
  {
    // Each call posts another state task; two calls before the handler runs leave only the latest
    // nextState, with a warning.
    if( nextState != NetState.NEXTSTATE_done )
		Log.w(TAG, "Override post-state: " + nextState + ", with: " + newState);

    nextState = newState;
    handler.post(new NetworkSetupStateTask(this));
  }
    
	final void changeState(NetState newState)
	{
		if( nextState != NetState.NEXTSTATE_done && nextState != newState)
		{
			Log.w(TAG, "Override post-state: " + nextState + ", with: " + newState);
			nextState = newState;
		}

		// Re-entering the same state only redraws the view, e.g. a reset while already in LISTEN
		// does not restart a stopped server.
		if( state == newState ) {
			if( Config.DEBUG )
				Log.d(TAG, "changeState, same: " + state);

			updateView();
			return;
		}

		if( Config.DEBUG )
			Log.d(TAG, "changeState, from " + state + " to " + newState);

		// Without a router nothing changes, not even the state field.
		if( router == null )
		{
			Log.w(TAG, "No router, skip state change.");
			return;
		}

		state = newState;
		
		// Every real transition closes the progress dialog opened for CONNECTING.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}

		switch( newState )
		{
		case STATE_NET_OFF:
			router.unregisterConsumer(routerListener);
			router.disableNetworking();
			break;
		case STATE_LISTEN:
			router.registerConsumer(routerListener);
			// Held while the server starts, so resetNetwork cannot re-read the network in between.
			synchronized (routerListener)
			{	
				if( router == null ) {
					Log.e(TAG, "Cannot start server-listener, no router");
					break;
				}
				
				// Only valid router is handled...
				if( router.isServerRunning() )
				{
					if( Config.DEBUG )
						Log.d(TAG, "Server is alredy listening.");
	  
					break;
				}

				if( !networkAvailable )
				{
					if( Config.DEBUG )
						Log.d(TAG, "Cannot start server, no network!");
					break;
				}

				if( netType == 1 ) {
					// A failed server start leaves the state off, and a reset enters LISTEN again: a
					// taken port is reported as FailOnBind, and the listener moves on to the next
					// port first. Posted directly, since a reset running now absorbs requests, and
					// skipped if the FailOnBind reset has already moved the state on (a connect
					// started since then must keep CONNECTING). The resets are bounded by maxResets.
					if( !router.startTcpServer(tcpPort) ) {
						Log.e(TAG, "Failed to start tcp-server!");
						// Assigned directly, not through changeState, so the listener stays
						// registered and networking isn't disabled, yet the retry's
						// changeState(LISTEN) is not taken as the same state.
						state = NetState.STATE_NET_OFF;
						handler.postDelayed(new Runnable() {
							public void run() {
								if( state == NetState.STATE_NET_OFF )
									new NetworkSetupRefreshTask(ActNetworkSetup.this).run();
							}
						}, 500);
						break;
					}
				} else if( netType == 2 ) {
					// A Bluetooth server failure is not retried; the activity closes.
					if( !router.startBtServer(btAdapter) ) {
						Toast.makeText(context, "Cannot start server!", Toast.LENGTH_LONG).show();
						Log.e(TAG, "Failed to start bt-server!");
						finish();
						break;
					}
				}
			}
			Thread.yield();
			break;
		case STATE_CONNECTING:
			// A lobby that does not listen comes here from NET_OFF, so it registers the listener too.
			router.registerConsumer(routerListener);
			// Indeterminate and not cancelable, so it stays until the next real state change
			// dismisses it.
			progressDialog = ProgressDialog.show(context, "Connecting", "Please wait...", true, false);
			// check if connection is done within a specified amount of time!
			handler.post(new NetworkSetupConnectTask(this));
			// After connectTimeoutMs (8000 ms) the timeout task runs. checkConnectTimeout acts only
			// if the state is still CONNECTING.
			handler.postDelayed(new NetworkSetupTimeoutTask(this), connectTimeoutMs);
			break;
		case STATE_PLAY:
			router.unregisterConsumer(routerListener);
			// ready to start with the selected index value:
			if( router != null && savedIndex != invalidIndex )
			{
				// Starting a match clears the reset burst count.
				resetCount = 0;
				Intent intent =  new Intent(this, ActMultiplayer.class);
				intent.putExtra("na", isHost);
				intent.putExtra("duelover", netType);
				startActivity(intent);
			}
			else
			{
				changeState(NetState.STATE_LISTEN);
			}
			break;
		default: 
			Log.w(TAG, "skip change to unknown state: " + newState);
			break;
		}
		
		updateView();
	}
	
	/**
	 * Shows the active panel only when a router exists and the network is available, and for
	 * Bluetooth only on the host; WiFi also fills in SSID, local IP and listening port.
	 */
	final void updateView()
	{
		if( netType == 1 )
		{
			if( router == null || !networkAvailable )
			{
				if( router == null )
					Log.e(TAG, "WARNING: no router!");
	
	  			findViewById(R.id.idWifi_active).setVisibility(View.GONE);
	  			findViewById(R.id.idWifi_inactive).setVisibility(View.VISIBLE);
			}
			else
			{
	  			findViewById(R.id.idWifi_active).setVisibility(View.VISIBLE);
	  			findViewById(R.id.idWifi_inactive).setVisibility(View.GONE);
	  			
	  			((TextView)findViewById(R.id.Wifi_ssidContent)).setText(ssid);
	  			((TextView)findViewById(R.id.Wifi_ipContent)).setText(ipAddress);
	  			((TextView)findViewById(R.id.Wifi_portContent)).setText(String.valueOf(tcpPort));
			}
		}
		else if( netType == 2 )
		{
			if( Config.VERBOSE ) {
				Log.i(TAG, "DBG: updateView, net connections: " + router.getBridgeCount());
				router.dumpComponents();
			}
			
			if( router != null && networkAvailable && isHost )
			{
	  			findViewById(R.id.idBt_active).setVisibility(View.VISIBLE);
	  			findViewById(R.id.idBt_inactive).setVisibility(View.GONE);
			}
			else
			{
				if( router == null )
					Log.e(TAG, "WARNING: no router!");
	
				findViewById(R.id.idBt_active).setVisibility(View.GONE);
	  			findViewById(R.id.idBt_inactive).setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void btnConnectClickHandler(View target)
	{
		// Only WiFi opens the manual dialog (id 1); for Bluetooth the tap does nothing.
		if( netType == 1 )
			showDialog(1);
		else if( netType == 2 )
		{
		}
	}
	
    /**
     * Builds dialog 1 for manual connect, which the back key cannot cancel, only its buttons; any
     * other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog = null;
        AlertDialog.Builder builder;
        switch(id) 
        {
        case 1:
            builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.tWifi_Manual)
			       .setCancelable(false)
			       .setView(inflater.inflate(R.layout.network_manual, null))
			       .setPositiveButton(R.string.tConnect, new ManualConnectListener(this))
			       .setNegativeButton(android.R.string.cancel, new NetworkSetupCancelListener(this));
            dialog = builder.create();			
            dialog.create(); // its views are filled (onPrepareDialog) before it shows
            break;
        default:
        }
        return dialog;
    }
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
	    // Runs on every showing, so the fields show the latest SSID, subnet prefix and port.
	    switch(id) 
	    {
	    case 1:
	        TextView content = (TextView)dialog.findViewById(R.id.Net_ssidContent);
	        content.setText(ssid);
	        
	        content = (TextView)dialog.findViewById(R.id.Net_ipContent);
	        content.setText(remoteIp);
	        
	        content = (TextView)dialog.findViewById(R.id.Net_portContent);
	        content.setText(String.valueOf(manualPort));
	        
	    default:
	    }
	}
		
	/**
	 * Updates WIFI information 
	 * @return true if the network availability has changed
	 */
	final boolean updateWifiState()
	{
		boolean changed = false;
		WifiInfo info = wifiManager.getConnectionInfo();
		ssid = (info != null) ? info.getSSID() : null;
		// A missing or empty SSID is shown as "<empty>".
		if( ssid == null || ssid.length() == 0 )
			ssid = "<empty>";
		
		int ipL = 0;  // local IPv4 address as returned by getIpAddress()
		if( info != null )
			ipL = info.getIpAddress();
		if( router != null )
			router.setLocalIp(ipL);

		final int MASK = 0x000000FF;
		// Available when an address is assigned and WiFi is on, or whenever Config.FORCE_WIFI is
		// set.
		boolean wEN = (ipL != 0 && wifiManager.isWifiEnabled()) || Config.FORCE_WIFI;
		ipAddress = String.format("%d.%d.%d.%d",
				(ipL & MASK), 
				(ipL >>> 8 & MASK),
				(ipL >>> 16 & MASK),
				(ipL >>> 24 & MASK)
		);
		
		Log.i(TAG, "update wifi! ip: " + ipAddress + ", enabled: " + wifiManager.isWifiEnabled());
		
		if( ipL == 0 )
			remoteIp = "192.168.1.";  // default value
		else
			remoteIp = ipAddress.substring(0, ipAddress.lastIndexOf('.')+1);

		// Reports a change only on a flip, so repeated calls with the same availability return
		// false.
		if( networkAvailable != wEN )
		{
			if( Config.DEBUG )
				Log.d(TAG, "updateWifiState(), old:" + networkAvailable + ", new:" + wEN);

			networkAvailable = wEN;
			changed = true;
		}
		
		return changed;
	}
	
	/**
	 * Updates BLUETOOTH information 
	 * @return true if the bluetooth state has changed
	 */
	final boolean updateBtState()
	{
		boolean changed = false;
		boolean btEN = btAdapter.isEnabled();

		if( networkAvailable != btEN )
		{
			if( Config.VERBOSE )
				Log.d(TAG, "updateBtState(), old:" + networkAvailable + ", new:" + btEN);
		
			if( btEN )
				populateBtDevices();
				
			// Only the host counts the network as available; for a client, networkAvailable stays
			// false while Bluetooth is on, so every later call repopulates the list and returns
			// true.
			networkAvailable = btEN && isHost;
			changed = true;
		}
		
		return changed;
	}
	
	private void populateBtDevices()
	{
		ListView deviceList = (ListView) findViewById(R.id.idBt_deviceList);
		if( deviceList == null )
		{
			Log.e(TAG, "ListView device-list cannot be found!");
			return;
		}

		TextView btStatus = (TextView) findViewById(R.id.idBt_status);
		TextView btHint = (TextView) findViewById(R.id.idBt_connectHint);
				
		// Each call installs a fresh click listener.
		deviceList.setOnItemClickListener(new BluetoothDeviceClickListener(this));
					
		// Get paired devices from adapter
		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

		// If there are no paired devices show message, otherwise display them.
		if( pairedDevices.size() > 0 ) {
			// Names may repeat; connectToBtDevice later picks the first bonded device whose name
			// matches.
			List<String> deviceNames = new Vector<String>();

			for (BluetoothDevice device : pairedDevices) {
				if( Config.VERBOSE )
					Log.i(TAG, "Bt device: " + device.getName() + ", addr: " + device.getAddress() + ", bond: " + device.getBondState());
				
				deviceNames.add(device.getName());
			}

			ArrayAdapter<String> arrayAdapter = 
					new ArrayAdapter<String>(this, R.layout.bt_list_item, deviceNames);

			deviceList.setAdapter(arrayAdapter);
	
			btStatus.setText(R.string.tBt_devices);
			
			btHint.setVisibility(View.VISIBLE);
		} 
		else {
			// With no bonded devices the list keeps whatever adapter it had before.
			btStatus.setText(R.string.tBt_noDevices);
			btHint.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Try to connect to a paired device, whose name is in btTargetName.
	 * In case of failure changes state back to listen.
	 */
	final void connectToBtDevice()
	{
		// Matches by name, not address, so with two paired devices of the same name the first one
		// iterated wins.
		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
		if( pairedDevices.size() > 0 ) {
			for (BluetoothDevice device : pairedDevices) {
				if( device.getName().equals(btTargetName) )
				{
					if( Config.VERBOSE )
						Log.d(TAG, "Try to connect to bt-device: " + device.getName() + " " + device.getAddress());
					
					// On success the state is left as it is; a failed start returns to LISTEN.
					if( !router.connectTo(device) )
					{
						Notifier.showToast(context, R.string.ErrNet_ConnectSetupFailed);
						Log.e(TAG, "Bt connection attempt has failed!");
						changeState(NetState.STATE_LISTEN);
					}
					return;
				}
			}
		}
		
		// No device matched: back to LISTEN, and the selection is cleared.
		changeState(NetState.STATE_LISTEN);
		Log.e(TAG, "Cannot find device " + btTargetName + " in current BT device list!");
		btTargetName = null;
	}

	/**
	 * Requests a delayed network reset, unless one is already pending.
	 * @param cause reason for the reset, used for logging
	 * @param delayMs delay before the reset is executed
	 */
	final void requestNetworkReset(String cause, int delayMs)
	{
		Log.i(TAG, "=**= network reset request, cause: " + cause + (resetting ? " [redundant]" : ""));

		// While a reset is pending or running, further requests are only logged; resetNetwork
		// clears the flag when done, and onPause clears it after dropping pending tasks.
		if( !resetting )
		{
			resetting = true;
			handler.postDelayed(new NetworkSetupRefreshTask(this), delayMs);
		}
	}

	final void requestImmediateReset(String cause)
	{
		requestNetworkReset(cause, 0);
	}

	/**
	 * Starts the connection to the remote side (manual TCP address or selected BT device).
	 */
	final void connectToRemote()
	{
		// Any existing bridge blocks a new connection; the lobby returns to LISTEN through a
		// posted transition.
		if( router.getBridgeCount() > 0 )
		{
			Notifier.showToastForDuration(context, R.string.tNet_routerBusy, 0);
			setNextState(NetState.STATE_LISTEN);
		}
		else if( netType == 1 )
		{
			// Uses the address from the dialog, which may still be just the subnet prefix, with
			// manualPort.
			boolean connected = router.connectTo(remoteIp, manualPort);
			if( Config.DEBUG )
				Log.d(TAG, "try to connect manually: " + remoteIp + ":" + manualPort + " -- " + connected);

			if( !connected )
			{
				Notifier.showToast(context, R.string.ErrNet_ConnectSetupFailed);
				Log.e(TAG, "Manual connection attempt has failed!");
				changeState(NetState.STATE_LISTEN);
			}
		}
		else if( netType == 2 )
		{
			connectToBtDevice();
		}
	}

	/**
	 * Called after the connect timeout; resets the network if still connecting.
	 */
	final void checkConnectTimeout()
	{
		// If the connection finished or failed first, the state has left CONNECTING and nothing
		// happens; otherwise the attempt is cancelled and a reset follows, unless one is already
		// pending.
		if( state == NetState.STATE_CONNECTING )
		{
			Toast.makeText(context, "Connection timeout!", Toast.LENGTH_SHORT).show();
			router.cancelConnect("Connection timeout!");
			requestNetworkReset("Connection timeout!", 0);
		}
	}

	/**
	 * Re-reads the network state and restarts the router accordingly.
	 * Finishes the activity when too many resets happen in a row.
	 */
	final void resetNetwork()
	{
		// Set for the whole run, so reset requests made meanwhile are absorbed.
		resetting = true;
		if( Config.DEBUG )
			Log.d(TAG, "reset network");

		synchronized (routerListener)
		{
			resetCount++;
			// resetCount is cleared only when a match starts, so 12 resets in a row are allowed
			// and the 13th closes the activity.
			if( resetCount > maxResets )
			{
				Toast.makeText(context, "Too many resets, Exit!", Toast.LENGTH_SHORT).show();
				Log.e(TAG, "Error burst detected! Finish()");
				finish();
				return;
			}

			// Any earlier device selection is dropped, so PLAY needs a new one.
			savedIndex = invalidIndex;
			if( router != null )
			{
				app.setOpProfile(null);
				if( netType == 1 )
					updateWifiState();
				else if( netType == 2 )
					updateBtState();

				// changeState runs inside this lock; Java monitors are reentrant, so LISTEN's
				// synchronized block enters it again without blocking.
				if( networkAvailable )
					changeState(NetState.STATE_LISTEN);
				else
					changeState(NetState.STATE_NET_OFF);
			}
			else
			{
				changeState(NetState.STATE_NET_OFF);
			}
		}
		resetting = false;
	}

	final int nextTcpPort()
	{
		// Advances the field and returns the new port: 4858 becomes 4870, then 4882.
		return tcpPort += 12;
	}
}
