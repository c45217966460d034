/*
 * Runs the Wi-Fi lobby for a two-player network game: it reads the Wi-Fi state, keeps a TCP
 * listener running on the application's event router, lets the user connect by hand, swaps player
 * profiles with the remote screen, and launches board setup and then the battle. Most failures and
 * lifecycle changes go through requestNetworkReset, which posts ResetRunnable so that
 * restartServer drops the link and restarts the listener on the handler thread; refreshUi then
 * shows one of three panels. NetworkRouterConnection, posted from onCreate, takes the router from
 * the application, so router, app, localProfile and results stay null until it runs. The static
 * nested listeners and runnables share the activity's package fields and post to handler for most
 * UI work.
 */
package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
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
import android.widget.Toast;

import com.dalleno.board.SoundManager;
import com.dalleno.bridge.BridgeCallback;
import com.dalleno.bridge.BridgeEndpoint;
import com.dalleno.bridge.EventSource;

public class ActivityNetworkSetup extends Activity {
    
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private NetworkSetupWifiReceiver networkWatcher = new NetworkSetupWifiReceiver(this);
    
    Handler handler = null;
    Context context = null;
    boolean hideAds = false;
    WifiManager wifiManager = null;
    private LayoutInflater layoutInflater = null;
                
    int defaultSlot = -1;
    int slotId = defaultSlot;
    String pendingState = null;
    String ssid = null;
    /**
     * Dotted form of the Wi-Fi address, rebuilt by updateNetworkState and shown in the listening
     * panel.
     */
    String ipAddress = "127.0.0.1";
    String subnet = null;
    String hostName = null;
    /**
     * Set only when a remote "config" message completes a parsed profile; null disables both play
     * buttons in refreshUi.
     */
    PlayerProfile opponent = null;
    PlayerProfile localProfile = null;
    private SharedPreferences preferences = null;
    private boolean hasPendingGame = false;
    
    /**
     * True from a battle launch until its result arrives; while set, updateNetworkState won't
     * restart a stopped listener.
     */
    boolean inBattle = false;
    
    /**
     * Counts restartServer calls since the last activity result; a thirteenth call (more than
     * maxResets) finishes the activity as an error burst.
     */
    private int resetCount = 0;
    private int maxResets = 12;
    
    /**
     * Listening port; nextServerPort moves it up by 12 after a bind failure, while dialogPort is
     * the remote port for manual connects and only the dialog changes it.
     */
    int serverPort = 4858;
    int dialogPort = 4858;
    /**
     * True when Wi-Fi is enabled with a nonzero address, or when DebugFlags.forceNetwork is set.
     */
    boolean networkAvailable = false;
    
    /**
     * Set just before a child activity starts and cleared in onResume; it keeps ambient sound
     * playing across that pause and makes RemoteClickRunnable ignore remote presses.
     */
    boolean launchingActivity = false;
    
    private SoundManager soundPlayer = null;
    
    Button continueButton = null;
    Button playNewButton = null;
    private Button disconnectButton = null;
    
    View.OnClickListener playNewListener = new PlayNewClickListener(this);
    
    View.OnClickListener continueListener = new ContinueClickListener(this);
    
    private View.OnClickListener disconnectListener = new DisconnectClickListener(this);
    
    /**
     * Milliseconds between a manual connect and its checkConnectionTimeout.
     */
    int retryDelay = 3000;
    private DialogInterface.OnClickListener connectListener = new ManualConnectClickListener(this);
    
    DialogInterface.OnCancelListener cancelListener = new ConnectCancelListener(this);
    
    /**
     * Keeps requestNetworkReset from posting a second ResetRunnable while one is pending or
     * running.
     */
    private boolean resetting = false;
    
    String logTag = "NetSetup";
    /**
     * Link id of the remote net-setup component; 0 means none, which blocks play, continue and
     * sendProfile.
     */
    int opponentSlot = 0;
    /**
     * Id returned when routerCallback is registered with the router; 0 means not registered, and
     * getMask reports it.
     */
    int connectionId = 0;
    /**
     * Serialized opponent profile from the last "profile" message, held until the matching
     * "config" message arrives.
     */
    String remoteInfo = null;
    
    /* Called once the router is available: registers the link callback and refreshes the UI. */
    static void onRouterReady( ActivityNetworkSetup setup ){
        // A remote bridge has appeared, so any pending manual-connect progress dialog is closed.
        if( setup.progressDialog != null ) setup.progressDialog.dismiss();
        // The check and the registration run under the lock restartServer uses to unregister, so
        // they can't interleave with a teardown, and a second ready event doesn't register twice.
        synchronized ( setup.routerCallback ){
            if( setup.connectionId == 0 ){
                setup.connectionId = setup.router.registerComponent( setup.routerCallback );
            }
        }
        setup.refreshUi();
    }
    
    /**
     * Panels: connected when a link is registered, active (listening, showing SSID, address and
     * port) when not, inactive when there is no router or no network.
     */
    final void refreshUi(){
        /* update UI elements, based on battle-session and socket-settings. */
        if(( router != null ) && networkAvailable ){
            if( localProfile != null ){
                // A stored game exists when a file named by the fPendingNetGame string plus the
                // profile id is present; this enables Continue.
                hasPendingGame = Notifier.hasFile( this, getResources().getString( R.string.fPendingNetGame ) + localProfile.profileId );
            } else {
                hasPendingGame = false;
            }
            if( connectionId != 0 ){
                findViewById( R.id.idWifi_active ).setVisibility( View.GONE );
                findViewById( R.id.idWifi_inactive ).setVisibility( View.GONE );
                findViewById( R.id.idWifi_connected ).setVisibility( View.VISIBLE );
                // Rank text and pog image come from adding the rank to rank_0 and pog_0, so those
                // resources are taken as consecutive ids.
                if( opponent != null ){
                    ((TextView) findViewById( R.id.Wifi_opRank )).setText( getString( R.string.rank_0 + opponent.rank ) );
                    ((TextView) findViewById( R.id.Wifi_opNick )).setText( opponent.name + " (" + opponent.gamesPlayed + ")" );
                    ((ImageView) findViewById( R.id.fWifi_pog )).setImageResource( R.drawable.pog_0 + opponent.rank );
                } else {
                    ((TextView) findViewById( R.id.Wifi_opRank )).setText( "" );
                    ((TextView) findViewById( R.id.Wifi_opNick )).setText( R.string.BattleAwaitOpponentBoard );
                    ((ImageView) findViewById( R.id.fWifi_pog )).setImageResource( 0 );
                }
                // Play needs an opponent profile; Continue also needs a stored game.
                playNewButton.setEnabled( opponent != null );
                continueButton.setEnabled( opponent != null && hasPendingGame );
            } else {
                findViewById( R.id.idWifi_active ).setVisibility( View.VISIBLE );
                findViewById( R.id.idWifi_inactive ).setVisibility( View.GONE );
                findViewById( R.id.idWifi_connected ).setVisibility( View.GONE );
                ((TextView) findViewById( R.id.Wifi_ssidContent )).setText( ssid );
                ((TextView) findViewById( R.id.Wifi_ipContent )).setText( ipAddress );
                ((TextView) findViewById( R.id.Wifi_portContent )).setText( String.valueOf( serverPort ) );
            }
        } else {
            if( router == null ) Log.e( "ActivityNetworkSetup", "WARNING: no router!" );
            findViewById( R.id.idWifi_active ).setVisibility( View.GONE );
            findViewById( R.id.idWifi_inactive ).setVisibility( View.VISIBLE );
            findViewById( R.id.idWifi_connected ).setVisibility( View.GONE );
        }
    }
    
    /* Reads the current wifi state and requests a network reset when the availability has changed. */
    static void updateNetworkState( ActivityNetworkSetup setup ){
        WifiInfo connectionInfo = setup.wifiManager.getConnectionInfo();
        setup.ssid = ( connectionInfo != null ) ? connectionInfo.getSSID() : null;
        // A missing or blank SSID shows as "<empty>".
        if( setup.ssid == null || setup.ssid.length() == 0 ){
            setup.ssid = "<empty>";
        }
        int ip;
        if( connectionInfo != null ){
            ip = connectionInfo.getIpAddress();
        } else {
            ip = 0;
        }
        setup.ipAddress = String.format( "%d.%d.%d.%d", ip & 0xff, ip >>> 8 & 0xff, ip >>> 16 & 0xff, ip >>> 24 & 0xff );
        Log.i( "ActivityNetworkSetup", "update wifi! ip: " + setup.ipAddress + ", enabled: " + setup.wifiManager.isWifiEnabled() );
        if( setup.router != null ){
            // The router gets the local address even when it is 0.
            setup.router.setLocalIp( ip );
        }
        boolean available = ( ip != 0 && setup.wifiManager.isWifiEnabled() ) || DebugFlags.forceNetwork;
        if( DebugFlags.debug ) Log.d( "ActivityNetworkSetup", "updateNetworkState(), old:" + setup.networkAvailable + ", new:" + available );
        // A change of availability always resets; the subnet prefix is recomputed only when the
        // network comes up.
        if( setup.networkAvailable != available ){
            setup.networkAvailable = available;
            if( setup.networkAvailable ){
                // Reached when DebugFlags.forceNetwork makes the network available without an
                // address; the prefix then falls back to a fixed one.
                if( setup.ipAddress.equals( "0.0.0.0" )){
                    setup.subnet = "192.168.1.";
                } else {
                    setup.subnet = setup.ipAddress.substring( 0, setup.ipAddress.lastIndexOf( '.' ) + 1 );
                }
            }
            setup.requestNetworkReset( "network availability changed to: " + available );
        } else if( available && setup.router != null && !setup.router.isServerRunning() && !setup.inBattle ){
            setup.requestNetworkReset( "initial startup" );
        }
    }
    
    /**
     * Posts at most one restartServer at a time; a request is dropped while resetting, or when the
     * state is already idle-listening (no link, listener running, network up).
     */
    final void requestNetworkReset( final String cause ){
        Log.i( "ActivityNetworkSetup", "=**= network reset request, cause: " + cause + (resetting ? " [redundant]" : "") );
        if( !resetting ){
            if( connectionId == 0 && router != null && router.isServerRunning() && networkAvailable ){
                Log.v( "ActivityNetworkSetup", "skip reset, alredy restarted." );
            } else {
                // The opponent is cleared at once, so refreshUi and checkConnectionTimeout see
                // none before the reset runs.
                opponent = null;
                resetting = true;
                handler.post( new ResetRunnable( this ) );
            }
        }
    }
    
    /* Stop the server-listener. */
    final void stopServer(){
        if( router == null ){
            Log.e( "ActivityNetworkSetup", "Cannot stop server, no router!" );
        } else {
            router.postStopServer( "ActivityNetworkSetup::stopServer()" );
        }
    }
    
    /* Drops the current connection and starts the server-listener again if the network is available. */
    final void restartServer(){
        // Set here as well because onDestroy calls restartServer directly, not through
        // requestNetworkReset.
        resetting = true;
        synchronized ( routerCallback ) {
            resetCount++;
            // On this exit the early return leaves resetting set, so further requests are ignored
            // while the activity finishes.
            if( resetCount > maxResets ){
                Toast.makeText( context, "Too many resets, Exit!", Toast.LENGTH_SHORT ).show();
                Log.e( "ActivityNetworkSetup", "Error burst detected! Finish()" );
                finish();
                return;
            }
            /* remove progress dialog, if it has been shown */
            if( progressDialog != null ) progressDialog.dismiss();
            /* reset some parameters */
            opponent = null; slotId = defaultSlot; pendingState = null;
            if( router != null ){
                /* close existing connection (if any) */
                if( connectionId != 0 ){
                    // Unregistering drops the link to the opponent; connectionId 0 then marks this
                    // screen as listening only.
                    router.unregisterComponent( routerCallback );
                    connectionId = 0;
                }
                // The application's opponent profile is cleared, so Continue and the board-setup
                // result see no opponent.
                app.setOpProfile( null );
                // With the network up only the bridges close and the listener can be reused;
                // without it networking is disabled altogether, which is the path onDestroy takes.
                if( networkAvailable ) router.shutdownAllNetBridges( "ActivityNetworkSetup::restartServer()" );
                else router.disableNetworking();
                synchronized ( routerCallback ){
                    if( router == null ){
                        Log.e( "ActivityNetworkSetup", "Cannot start server-listener, no router" );
                    } else {
                        if( router.isServerRunning() ){
                            if(DebugFlags.verbose) Log.v( "ActivityNetworkSetup", "Server is alredy listening." );
                        } else {
                            if( !networkAvailable ){
                                if(DebugFlags.verbose) Log.v( "ActivityNetworkSetup", "Cannot start server, no network!" );
                            } else if( !router.startTcpServer( serverPort )) {
                                Toast.makeText( context, "Cannot start server!", Toast.LENGTH_LONG ).show();
                                Log.e( "ActivityNetworkSetup", "Failed to start server!" );
                                finish();
                            } else {
                                Thread.yield();
                                if( disconnectButton != null ) disconnectButton.setEnabled(true);
                            }
                        }
                    }
                }
            }
        }
        // Cleared before refreshUi so the next request can post a new reset.
        resetting = false;
        refreshUi();
    }
    
    /**
     * Both mark helpers always return true so they can be chained in a condition, as
     * ContinueClickListener does.
     */
    static boolean markLaunching( ActivityNetworkSetup setup ){
        setup.launchingActivity = true;
        return true;
    }
    
    static boolean markInBattle( ActivityNetworkSetup setup ){
        setup.inBattle = true;
        return true;
    }
    
    /* Sends the local profile and its game settings to the connected opponent. */
    static void sendProfile( ActivityNetworkSetup setup ){
        // Profile goes before config because NetworkCallback only stores the profile and parses it
        // when config arrives.
        if( setup.connectionId != 0 && setup.opponentSlot != 0 ){
            setup.router.sendMessage( setup.routerCallback, setup.opponentSlot, "profile", setup.localProfile.serialize() );
            setup.router.sendMessage( setup.routerCallback, setup.opponentSlot, "config", setup.localProfile.settings.toBase64() );
        }
    }
    
    static void checkConnectionTimeout( ActivityNetworkSetup setup ){
        // Runs retryDelay ms after a manual connect; if no remote slot or opponent profile exists
        // by then, the attempt counts as failed.
        if( setup.opponentSlot == 0 || setup.opponent == null ){
            Toast.makeText( setup.context, "Connection timeout!", Toast.LENGTH_SHORT ).show();
            setup.requestNetworkReset( "Connection timeout!" );
        }
    }
    
    static int nextServerPort( ActivityNetworkSetup setup ){
        // Returns the new port, e.g. 4858 becomes 4870; the reset that follows restarts the
        // listener on it.
        return setup.serverPort += 12;
    }
    
   @Override
   protected void onActivityResult( final int requestId, final int result, final Intent intentFrom ){
      super.onActivityResult( requestId, result, intentFrom );
      switch( requestId ){
         case 43:
            if( result != Activity.RESULT_OK ){
               Log.w( "ActivityNetworkSetup", "Battle activity has exit, but the game not finished!" );
            } else {
               // When results.mergeCount is positive, the profile is saved and a result dialog
               // shown; a positive rankIndex shows dialog 4 first, whose accept button then opens
               // dialog 3.
               if( results.mergeCount > 0 ) {
                  if( localProfile != null ){
                     localProfile.save( preferences );
                  }
                  if( results.rankIndex > 0 ){
                     showDialog( 4 );
                  } else {
                     showDialog( 3 );
                  }
               }
               if(DebugFlags.debug) Log.d( "ActivityNetworkSetup", "result duel-battle." );
            }
            // Cleared for any battle result, so updateNetworkState may restart the listener again.
            inBattle = false;
            break;
         case 41:
            if( result != Activity.RESULT_OK ){
               Log.w( "ActivityNetworkSetup", "Setup board activity finished, NOT OK." );
            } else if(( intentFrom == null )||( !intentFrom.hasExtra("BoardDump") )){
               Log.e( "ActivityNetworkSetup", "Setup board activity has exit, but board is not valid!" );
            } else {
               String strDump = intentFrom.getStringExtra( "BoardDump" );
               // The opponent may have left while the board was set up; then the board is dropped
               // and the network reset.
               if((this.router == null )||( app.getOpProfile() == null )||( opponentSlot == 0 )){
                  requestNetworkReset( "Try starting game with invalid opponent!" );
               } else {
                  launchingActivity = true;
                  Intent intent = new Intent(this, ActBattleBoard.class);
                  intent.putExtra( "BoardDump", strDump );
                  intent.putExtra( "na", hideAds );
                  startActivityForResult( intent, 43 );
                  inBattle = true;
               }
               // Returns before clearing resetCount and resending the profile, since the battle is
               // starting.
               return;
            }
            break;
      }
      // Other outcomes clear the burst counter, and after 500 ms the local profile, possibly saved
      // after the battle, is resent and the UI redrawn.
      resetCount = 0;
      handler.postDelayed( new PostResultRunnable( this ), 500 );
   }
   
   @Override
   protected void onCreate( Bundle savedInstanceState ){
      super.onCreate( savedInstanceState );
      if(DebugFlags.debug) Log.d( "ActivityNetworkSetup", "onCreate" );
      
      context = this;
      // Handler on the main looper, so every runnable posted here runs on the UI thread.
      handler = new Handler();
      
      hideAds = getIntent().getBooleanExtra("na", hideAds);
      wifiManager = ( WifiManager ) getSystemService( Context.WIFI_SERVICE );
      layoutInflater = ( LayoutInflater ) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      preferences = getSharedPreferences( BattleConstants.shortSetKey, 0 );
      
      /* build UI now */
      setContentView( R.layout.network_setup );
      
      /* do some extra UI setup */
      findViewById( R.id.bWifi_manual ).setOnClickListener( new ManualSetupClickListener( this ) );
      playNewButton = (Button) findViewById( R.id.bWifi_playNew );
      playNewButton.setOnClickListener( playNewListener );
      continueButton = (Button) findViewById( R.id.bWifi_continue );
      continueButton.setOnClickListener( continueListener );
      disconnectButton = (Button) findViewById( R.id.bWifi_disconnect );
      disconnectButton.setOnClickListener( disconnectListener );
      
      networkWatcher.setRegistered( true );  /* start monitoring the wifi-network states. */
      
      View adv = findViewById( R.id.adMob );
      if(( adv != null )&&( hideAds )) adv.setVisibility( View.INVISIBLE );
      
      soundPlayer = SoundManager.getInstance();
      // Posting runs router setup only after onCreate returns; serviceBound holds the post's
      // result, and a failed post ends startup with an exception.
      serviceBound = handler.post( routerConnection );
      if( !serviceBound  ) throw new RuntimeException("failed to bind router!?!");
   }
   
   @Override
   protected void onDestroy(){
      super.onDestroy();
      if(DebugFlags.debug) Log.d( "ActivityNetworkSetup", "onDestroy" );
      networkWatcher.setRegistered( false );
      // With the network marked unavailable, restartServer disables networking and unregisters the
      // link instead of starting the listener again.
      networkAvailable = false;
      restartServer();
      if( serviceBound ) {
         // serverListener is removed only if the router was ever obtained; removing
         // routerConnection cancels it if it hasn't run yet.
         if( router != null ) router.unregisterConsumer(serverListener);
         handler.removeCallbacks( routerConnection );
         serviceBound = false;
      }
   }
   
   @Override
   protected Dialog onCreateDialog( int id ){
      Dialog dialog = null;
      switch( id ){
         case 1:
            // Dialog 1 is the manual-connect form; it can't be cancelled, so only its two buttons
            // close it.
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setMessage( R.string.tWifi_Manual ).setCancelable(false)
              .setView( layoutInflater.inflate(R.layout.network_manual, null))
              .setPositiveButton( R.string.tConnect, connectListener )
              .setNegativeButton( R.string.tCancel, new ManualCancelClickListener( this ));
            dialog = builder.create();
            dialog.create(); // its views are filled (onPrepareDialog) before it shows
            break;
         case 3:
            dialog = GameResults.createResultsDialog( this, layoutInflater, new ResultsAcceptListener( this ) );
            dialog.create();
            break;
         case 4:
            dialog = GameResults.createRankUpgradeDialog( this, layoutInflater, new RankUpgradeAcceptListener( this ));
            dialog.create();
            break;
      }
      return dialog;
   }
   
   @Override
   protected void onPrepareDialog( int id, Dialog dialog ){
        // Runs before every show, so the manual form holds the current SSID, subnet prefix and
        // last port, and the result dialogs read the current results.
        switch( id ){
           case 1:
              ((TextView) dialog.findViewById( R.id.Net_ssidContent )).setText( ssid );
              ((TextView) dialog.findViewById( R.id.Net_ipContent )).setText( subnet );
              ((TextView) dialog.findViewById( R.id.Net_portContent )).setText( String.valueOf( dialogPort ));
              break;
           case 3:
              results.fillResultsDialog( dialog );
              break;
           case 4:
              results.fillRankUpgradeDialog( context, dialog );
              break;
        }
    }
   
   /* Stop the server when paused. */
   @Override
   protected void onPause() {
      super.onPause();
      if(DebugFlags.debug) Log.d( "ActivityNetworkSetup", "onPause" );
      // Ambient sound keeps playing when the pause is for a child activity or while finishing.
      if((!isFinishing())&&( !launchingActivity )&&( soundPlayer != null )) soundPlayer.stopAmbient();
      // The listener stops on every pause; ResumeRunnable later starts it again through
      // updateNetworkState.
      stopServer();
   }
   
   @Override
    protected void onResume() {
        super.onResume();
        if(DebugFlags.debug) Log.d( "ActivityNetworkSetup", "onResume" );
        if( soundPlayer != null ){
            if( localProfile != null ) soundPlayer.playAmbient( localProfile.sfxEnabled, R.raw.bgsound, localProfile.musicVolume );
        }
        // Cleared on return from any child, so remote presses are accepted again.
        launchingActivity = false;
        // The network is read again 500 ms after resuming.
        handler.postDelayed( new ResumeRunnable( this ), 500 );
    }
   
   /**
    * This screen's link component, also the lock that onRouterReady and restartServer share.
    */
   BridgeEndpoint routerCallback = new NetworkCallback( this );
   
   private boolean serviceBound = false;
   /**
    * Null until NetworkRouterConnection runs, hence the null checks across the class.
    */
   EventSource router = null;
   TheApplication app = null;
   
   GameResults results = null;
   
   private Runnable routerConnection = new NetworkRouterConnection( this );
   
   BridgeCallback serverListener = new NetworkServiceListener( this );
   
   ProgressDialog progressDialog;
   
   
   /** Runs a battle against the connected opponent: the board is set up first (request 41). */
   static final class PlayNewClickListener implements View.OnClickListener {
      final ActivityNetworkSetup setup;
      PlayNewClickListener( ActivityNetworkSetup setup ){ this.setup = setup; }
      public void onClick( View v ){
         // Needs a registered link, a remote slot and a received opponent profile.
         if(( setup.connectionId == 0 )||( setup.opponentSlot == 0 )||( setup.opponent == null )) return;
         // The disabled button and launchingActivity stop a second start: the remote runs this
         // listener too and sends "net new" back, and RemoteClickRunnable drops it because
         // launchingActivity is already set here.
         v.setEnabled( false );
         setup.router.sendMessage( setup.routerCallback, setup.opponentSlot, "net new", "" );
         markLaunching( setup );
         Intent intent = new Intent( setup, ActSetupBoard.class );
         intent.putExtra( "na", setup.hideAds );
         setup.startActivityForResult( intent, 41 );
      }
   }
   
   /** Goes on with the stored game against the connected opponent (request 43). */
   static final class ContinueClickListener implements View.OnClickListener {
      final ActivityNetworkSetup setup;
      ContinueClickListener( ActivityNetworkSetup setup ){ this.setup = setup; }
      public void onClick( View v ){
         if(( setup.connectionId == 0 )||( setup.opponentSlot == 0 )||( !setup.hasPendingGame )) return;
         // No opponent profile in the application means the link state is stale, so the network is
         // reset instead.
         if( setup.app.getOpProfile() == null ){
            setup.requestNetworkReset( "Try continue game with invalid opponent!" );
            return;
         }
         v.setEnabled( false );
         setup.router.sendMessage( setup.routerCallback, setup.opponentSlot, "net continue", "" );
         Intent intent = new Intent( setup, ActBattleBoard.class );
         intent.putExtra( "na", setup.hideAds );
         if( markLaunching( setup ) && markInBattle( setup )) setup.startActivityForResult( intent, 43 );
      }
   }
   
   /** Drops the link to the opponent; the server listens again. */
   static final class DisconnectClickListener implements View.OnClickListener {
      final ActivityNetworkSetup setup;
      DisconnectClickListener( ActivityNetworkSetup setup ){ this.setup = setup; }
      public void onClick( View v ){
         v.setEnabled( false );
         setup.requestNetworkReset( "User: disconnect" );
      }
   }
   
   static final class ManualSetupClickListener implements View.OnClickListener {
      final ActivityNetworkSetup setup;
      ManualSetupClickListener( ActivityNetworkSetup setup ){ this.setup = setup; }
      public void onClick( View v ){ setup.showDialog( 1 ); }
   }
   
   /** Connects to the address and port typed in the manual dialog; a timeout check follows. */
   static final class ManualConnectClickListener implements DialogInterface.OnClickListener {
      final ActivityNetworkSetup setup;
      ManualConnectClickListener( ActivityNetworkSetup setup ){ this.setup = setup; }
      public void onClick( DialogInterface dialog, int which ){
         if( setup.router == null ) return;
         // An empty IP is passed on as is; an empty port keeps the last dialogPort.
         String ip = ((TextView)((Dialog) dialog).findViewById( R.id.Net_ipContent )).getText().toString().trim();
         String port = ((TextView)((Dialog) dialog).findViewById( R.id.Net_portContent )).getText().toString().trim();
         try { if( port.length() > 0 ) setup.dialogPort = Integer.parseInt( port ); }
         catch( NumberFormatException e ){ Notifier.showToast( setup, R.string.ErrNet_InvalidPort ); return; }
         if( !setup.router.connectTo( ip, setup.dialogPort )){
            Notifier.showToast( setup, R.string.ErrNet_ConnectSetupFailed );
            setup.requestNetworkReset( "Manual connection attempt has failed!" );
            return;
         }
         // Cancelling this dialog goes through cancelListener and resets the network;
         // onRouterReady or restartServer dismisses it otherwise.
         setup.progressDialog = ProgressDialog.show( setup, "", ip + ":" + setup.dialogPort, true, true, setup.cancelListener );
         setup.handler.postDelayed( new Runnable(){
            public void run(){ checkConnectionTimeout( setup ); }
         }, setup.retryDelay );
      }
   }
   
   static final class ConnectCancelListener implements DialogInterface.OnCancelListener {
      final ActivityNetworkSetup setup;
      ConnectCancelListener( ActivityNetworkSetup setup ){ this.setup = setup; }
      public void onCancel( DialogInterface dialog ){ setup.requestNetworkReset( "Connection cancelled" ); }
   }
   
   /** Closes its dialog; the manual, results and rank-upgrade dialogs share it. */
   static class ManualCancelClickListener implements DialogInterface.OnClickListener {
      final ActivityNetworkSetup setup;
      ManualCancelClickListener( ActivityNetworkSetup setup ){ this.setup = setup; }
      public void onClick( DialogInterface dialog, int which ){ dialog.cancel(); }
   }
   /**
    * The results dialog's accept button only closes it.
    */
   static final class ResultsAcceptListener extends ManualCancelClickListener {
      ResultsAcceptListener( ActivityNetworkSetup setup ){ super( setup ); }
   }
   /** After the rank upgrade, the game results follow. */
   static final class RankUpgradeAcceptListener extends ManualCancelClickListener {
      RankUpgradeAcceptListener( ActivityNetworkSetup setup ){ super( setup ); }
      public void onClick( DialogInterface dialog, int which ){
         dialog.cancel();
         setup.showDialog( 3 );
      }
   }
   
   static final class ResetRunnable implements Runnable {
      final ActivityNetworkSetup setup;
      ResetRunnable( ActivityNetworkSetup setup ){ this.setup = setup; }
      public void run(){ setup.restartServer(); }
   }
   
   /** Hands the opponent the (maybe updated) profile and redraws. */
   static final class PostResultRunnable implements Runnable {
      final ActivityNetworkSetup setup;
      PostResultRunnable( ActivityNetworkSetup setup ){ this.setup = setup; }
      public void run(){
         sendProfile( setup );
         setup.refreshUi();
      }
   }
   
   /** Reads the network again: after a pause, which stopped the server, and on each Wi-Fi change. */
   static final class ResumeRunnable implements Runnable {
      final ActivityNetworkSetup setup;
      ResumeRunnable( ActivityNetworkSetup setup ){ this.setup = setup; }
      public void run(){
         updateNetworkState( setup );
         setup.refreshUi();
      }
   }
   
   /** Redraws on the UI thread. */
   static final class RefreshRunnable implements Runnable {
      final ActivityNetworkSetup setup;
      RefreshRunnable( ActivityNetworkSetup setup ){ this.setup = setup; }
      public void run(){ setup.refreshUi(); }
   }
   
   /** This screen's link component: finds the remote net-setup and takes its profile. */
   static final class NetworkCallback implements BridgeEndpoint {
      final ActivityNetworkSetup setup;
      NetworkCallback( ActivityNetworkSetup setup ){ this.setup = setup; }
      public String getName(){ return "ActivityNetworkSetup"; }
      public String getKind(){ return setup.logTag; }
      public int getMask(){ return setup.connectionId; }
      public void onComponentAdded( String name, String kind, int id ){
         // Only a remote component (high 16 bits set) of the same kind is an opponent.
         if((( id & ~0xffff ) != 0 )&&( kind.equals( getKind() ))){
            setup.opponentSlot = id;
            // The profile exchange starts as soon as the remote screen is seen; the redraw with
            // the opponent follows when its config arrives.
            setup.handler.post( new PostResultRunnable( setup ));
         }
      }
      public void onComponentRemoved( int id ){
         // Id 0 never matches, so an unset opponentSlot can't trigger a reset here.
         if(( id != 0 )&&( id == setup.opponentSlot )){
            setup.opponentSlot = 0;
            setup.requestNetworkReset( "Remote net-setup disconnected" );
         }
      }
      public void onMessage( int id, String kind, String msg ){
         // A "profile" message is only stored; the opponent is built when "config" follows, so a
         // config without a stored profile resets the network.
         if( kind.equals( "profile" )){
            setup.remoteInfo = msg;
         } else if( kind.equals( "config" )){
            PlayerProfile p = new PlayerProfile( setup.app.getRandom() );
            // Both the stored profile and the settings must parse, else the network resets.
            if(( setup.remoteInfo != null )&& p.deserialize( setup.remoteInfo )&& p.settings.fromBase64( msg )){
               setup.opponent = p;
               setup.app.setOpProfile( p );
               setup.handler.post( new RefreshRunnable( setup ));
            } else setup.requestNetworkReset( "Failed to restore the opponent's profile!" );
         } else if( kind.equals( "net new" )){
            // The remote pressing play or continue replays the same press here, on the UI thread.
            setup.handler.post( new RemoteClickRunnable( setup, setup.playNewButton, setup.playNewListener ));
         } else if( kind.equals( "net continue" )){
            setup.handler.post( new RemoteClickRunnable( setup, setup.continueButton, setup.continueListener ));
         }
      }
   }
   
   /** The opponent's play or continue presses the same button here, unless it is off or a screen is starting. */
   static final class RemoteClickRunnable implements Runnable {
      final ActivityNetworkSetup setup;
      final Button button;
      final View.OnClickListener listener;
      RemoteClickRunnable( ActivityNetworkSetup setup, Button button, View.OnClickListener listener ){
         this.setup = setup; this.button = button; this.listener = listener;
      }
      public void run(){
         // The listener then checks the link and opponent again before acting.
         if( !setup.launchingActivity && button.isEnabled() ) listener.onClick( button );
      }
   }
   
   /** Watches the router: a new remote bridge opens the link; router failures reset the network. */
   static final class NetworkServiceListener implements BridgeCallback {
      final ActivityNetworkSetup setup;
      NetworkServiceListener( ActivityNetworkSetup setup ){ this.setup = setup; }
      public String getName(){ return "EvC_ActivityNetworkSetup"; }
      public void onComponentAdded( String name, String kind, int id ){
         // A remote net-bridge (high 16 bits set) means a peer connected; onRouterReady then
         // registers this screen's link on the UI thread.
         if((( id & ~0xffff ) != 0 )&&( kind.equals( "net-bridge" ))){
            setup.handler.post( new Runnable(){
               public void run(){ onRouterReady( setup ); }
            });
         }
      }
      public void onComponentRemoved( int id ){
         // A lost bridge resets only when a link is registered and no bridge is left.
         if(( setup.connectionId != 0 )&&( setup.router.getBridgeCount() == 0 ))
            setup.requestNetworkReset( "Remote net-bridge disconnected" );
      }
      public void onMessage( int id, String kind, String msg ){
         if( kind.equals( "_rNet" )){
            // A port that can't be bound is left for the next one.
            if( msg.startsWith( "FailOnBind" )) nextServerPort( setup );
            // Every router error resets; a bind failure on 4858 first moves the port to 4870.
            setup.requestNetworkReset( "Router error! " + msg );
         } else if( kind.equals( "net-bridge:falal" ) || kind.equals( "net fatal" )){
            setup.requestNetworkReset( msg );
         }
      }
   }
   
   /** Takes the router and the profiles from the application (no Service is bound). */
   static final class NetworkRouterConnection implements Runnable {
      final ActivityNetworkSetup setup;
      NetworkRouterConnection( ActivityNetworkSetup setup ){ this.setup = setup; }
      public void run(){
         // Runs once on the UI thread after onCreate; the router must be set before
         // updateNetworkState, which hands it the local address and may request the first listener
         // start.
         setup.app = (TheApplication) setup.getApplication();
         setup.router = setup.app.getEventSource();
         setup.localProfile = setup.app.getProfile();
         setup.results = setup.app.getStats();
         setup.router.registerConsumer( setup.serverListener );
         updateNetworkState( setup );
         setup.refreshUi();
      }
   }
}
