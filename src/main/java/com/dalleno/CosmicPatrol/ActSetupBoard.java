/*
 * Runs the setup screen where the local player settles the battle settings and then gets the
 * ship-placement board. The setup flow starts from onCreate, which only loads the profile, event
 * source and layout. Each gain of window focus calls tryStartGame. That method registers the
 * bridge listener and takes the settings in one of two ways: from the local settings dialog, or,
 * while waiting in a progress dialog, from the opponent's profile. Once settings exist it builds a
 * SetupBoardController bound to the board and console views. finishWithDump hands the board dump
 * back as the activity result. Pause and resume stop and restart the frame ticker, the listener
 * and the music.
 */
package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import com.dalleno.board.FrameTicker;
import com.dalleno.board.SoundManager;
import com.dalleno.bridge.BridgeCallback;
import com.dalleno.bridge.EventSource;

public class ActSetupBoard extends Activity {

	static final String logTag = ActSetupBoard.class.getSimpleName();

	private BoardView boardView;
	private PlaceCtrlView consoleView;
	SetupBoardController boardController;

	TheApplication app = null;
	PlayerProfile userProfile = null;
	PlayerProfile opProfile = null;
	private GameSettings gameSettings = null;
	Handler handler = null;
	private LayoutInflater layoutInflater = null;
	private ProgressDialog waitDialog = null;
	private SoundManager soundManager = null;
	/**
	 * Read from the "na" extra; only while true can the dialog switch to mode 1 or board type 7,
	 * and otherwise refreshSettingsDialog forces mode 0 and board type 6.
	 */
	private boolean liteVersion = false;
	/**
	 * Starts true so that an onResume before the first focus gain defers the music to
	 * onWindowFocusChanged.
	 */
	private boolean lostFocus = true;
	private boolean pendingResume = false;

	/**
	 * Event providers
	 */
	private EventSource eventSource = null;

	/**
	 * State
	 */
	boolean settingsLoaded = false;

	/**
	 * Dialogs
	 */
	private Dialog settingsDialog = null;

	/**
	 * Attached to the dialog's accept button in onCreateDialog.
	 */
	DialogInterface.OnClickListener positiveListener = new SetupBoardConfirm( this );

	/**
	 * Listeners
	 */
	private boolean listenerRegistered = false;
	/**
	 * Registered in tryStartGame and unregistered in onPause; listenerRegistered prevents a second
	 * registration.
	 */
	BridgeCallback listener = new SetupBoardMessageListener( this );

	public void onCreate( Bundle savedState ) {
		super.onCreate( savedState );
		app = (TheApplication) getApplication();
		eventSource = app.getEventSource();
		userProfile = app.getProfile();
		if ( DebugFlags.debug )
			Log.d( logTag, "onCreate" );

		handler = new Handler();

		liteVersion = getIntent().getBooleanExtra( "na", false );
		layoutInflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );

		setContentView( app.placeShipsLayout );
		soundManager = SoundManager.getInstance();

		if ( DebugFlags.debug )
			Log.d( logTag, "Adree: " + liteVersion );

	}

	/**
	 * The gameSettings == null guard makes this a no-op once the board is built, so repeated focus
	 * events are harmless. Until then, an early return leaves gameSettings null, so the next call
	 * retries.
	 */
	protected final void tryStartGame() {

		if ( userProfile != null && eventSource != null && gameSettings == null ) {

			if ( !listenerRegistered ) {
				eventSource.registerConsumer( listener );
				listenerRegistered = true;
			}

			// We need the game-settings from the local user first
			if ( app.isOpProfileCompatible() ) {
				if ( !settingsLoaded ) {
					// Opening the dialog takes focus from the window; when it closes, focus comes
					// back and this method runs again, now with settingsLoaded set if the choice
					// was accepted.
					showDialog( DLG_BATTLE_SETTINGS );
					return;
				}
				gameSettings = userProfile.settings;
			} else {
				// We need the game-settings from the remote user first
				if ( opProfile == null ) {

					// Repeated focus events while waiting reuse the one progress dialog instead of
					// stacking new ones; it is not cancelable.
					if ( waitDialog == null )
						waitDialog = ProgressDialog.show( this, "", getResources()
								.getString( R.string.tSetupScreen_waitCfg ), false, false );
					// The method keeps returning here on every call until opProfile is non-null.
					return;

				}
				gameSettings = opProfile.settings;
			}
			// Closes the wait dialog of the remote path; on the local path it is already null.
			if ( waitDialog != null ) {
				waitDialog.dismiss();
				waitDialog = null;
			}

			// Start the game
			boardController = new SetupBoardController( this, gameSettings );
			boardView = (BoardView) findViewById( R.id.boardView );
			boardView.setMode( 1 );
			consoleView = (PlaceCtrlView) findViewById( R.id.consoleView );
			boardController.bindViews( boardView, consoleView );

			// Display the help tip?
			if ( (userProfile != null) && (userProfile.gamesPlayed == 0) )
				Notifier.showToastForDuration( this, R.string.tSetup_help, Toast.LENGTH_LONG );

		}

	}

	public void onWindowFocusChanged( boolean hasFocus ) {

		super.onWindowFocusChanged( hasFocus );
		lostFocus = !hasFocus;
		if ( hasFocus ) {
			if ( pendingResume ) {
				pendingResume = false;
				startBgMusic();
			}
			tryStartGame();
		}

	}

	/** Starts the background music, if the music flag in the profile is set. */
	private void startBgMusic() {
		// Music plays only when the profile id is non-negative and sfxEnabled is set, and it is
		// not started twice while the ambient track is already playing.
		if ( app.soundManager != null && !app.soundManager.isAmbientPlaying()
				&& app.getProfile().profileId >= 0 && app.getProfile().sfxEnabled ) {
			app.soundManager.playAmbient( app.getProfile().sfxEnabled, R.raw.bgsound,
					app.getProfile().musicVolume );
		}
	}

	/** Closes the settings dialog once its choice is taken. */
	final void closeSettingsDialog() {
		// Removing rather than dismissing drops the cached dialog, so a later showDialog runs
		// onCreateDialog again.
		removeDialog( DLG_BATTLE_SETTINGS );
	}

	/** The settings are chosen: tryStartGame goes on to build the board. */
	final void markSettingsLoaded() {
		settingsLoaded = true;
	}

	/** Store board dump, then finish */
	public final void finishWithDump( String dump ) {

		// Prepare intent
		if ( dump == null ) {
			// Complain in case of an error
			Notifier.showToast( this, R.string.Err_CreateBoardDump );
		} else {

			Intent intent = new Intent();
			intent.putExtra( "BoardDump", dump );
			// On a null dump setResult is never called, so the caller receives the default
			// RESULT_CANCELED with no data.
			setResult( RESULT_OK, intent );
		}

		// All done
		finish();
	}

	protected void onPause() {
		super.onPause();
		if ( DebugFlags.debug )
			Log.i( logTag, "onPause" );
		if ( eventSource != null ) {
			eventSource.unregisterConsumer( listener );
			listenerRegistered = false;
		}
		// The ticker is stopped here and resumed in onResume.
		FrameTicker.getInstance().stop();
		// When the activity is finishing, the ambient music is left playing.
		if ( !isFinishing() && soundManager != null ) {
			soundManager.stopAmbient();
		}
	}

	protected void onResume() {
		super.onResume();
		if ( DebugFlags.debug )
			Log.i( logTag, "onResume" );
		FrameTicker.getInstance().resume();
		// Before the window has focus the music start is deferred via pendingResume; otherwise it
		// starts right away.
		if ( lostFocus ) {
			// Music starts once the window gets the focus
			pendingResume = true;
		} else
			startBgMusic();
	}

	protected void onDestroy() {
		super.onDestroy();
		if ( DebugFlags.debug )
			Log.d( logTag, "onDestroy()" );
		if ( boardView != null )
			boardView.clearBoard();
		// A progress dialog still showing at destroy time would leak its window.
		if ( waitDialog != null )
			waitDialog.dismiss();
	}

	private static final int DLG_BATTLE_SETTINGS = 1;

	protected Dialog onCreateDialog( int id ) {

		Dialog dialog = null;

		switch ( id ) {

			// Settings before starting a battle
			case DLG_BATTLE_SETTINGS:
				if ( userProfile != null ) {

					AlertDialog.Builder builder = new AlertDialog.Builder( this );
					View dialogView = layoutInflater.inflate( R.layout.battle_settings, null );

					// Not cancelable, so only the accept button closes it and reaches
					// positiveListener.
					builder.setCancelable( false ).setTitle( R.string.cfg_battle_scope ).setView(
							dialogView ).setPositiveButton( R.string.accept, positiveListener );
					settingsDialog = builder.create();
					// its views are looked up (onPrepareDialog) before it shows
					settingsDialog.create();
					dialog = settingsDialog;

				} else {
					Log.w( logTag, "Cannot show settings dlg, no user-profile!" );
				}
				break;

			// Use super class for other events
			default:
				dialog = super.onCreateDialog( id );
		}

		return dialog;

	}

	/**
	 * Runs before every showing of the dialog, so the controls always reflect the current
	 * userProfile.settings.
	 */
	protected void onPrepareDialog( int id, Dialog dialog ) {
		switch ( id ) {

			case DLG_BATTLE_SETTINGS:
				refreshSettingsDialog();
				break;

			default:
				super.onPrepareDialog( id, dialog );
				break;

		}

	}

	/**
	 * Sets each radio button and checkbox from userProfile.settings and writes each option's
	 * percentage plus their sum. For example, with armada 0, reveal 1 and the defaults elsewhere
	 * the sum is -0.25 + 0.40 = 0.15, shown as "+15%"; the pure defaults give "+0%".
	 */
	private void refreshSettingsDialog() {

		View view;
		int total_impact_int;
		float total_impact;
		boolean chosen;
		String impactString;

		GameSettings settings = userProfile.settings;

		// Reset to the default settings unless the "na" extra is set
		if ( !liteVersion ) {
			// These calls change the same settings object read below, so without the "na" extra a
			// choice of mode 1 or board 7 is undone on every refresh.
			userProfile.settings.setBoardType( 6 );
			userProfile.settings.setMode( 0 );
		}

		// Mode selection (classic/dynamic)
		((RadioButton) settingsDialog.findViewById( R.id.cfg_btn_classic )).setChecked( settings
				.getMode() == 0 );
		((RadioButton) settingsDialog.findViewById( R.id.cfg_btn_dynamic )).setChecked( settings
				.getMode() == 1 );

		// Mode desciption
		float modeImpact = ( settings.isModeOne() ? 0.20f : 0 );
		// "%+d" always prints a sign, so 0.20f becomes "+20%" and 0 becomes "+0%".
		impactString = String.format( "%+d%%", (int) ( modeImpact * 100 ) );
		// Each option row holds its own cfg_impactValue text, so the lookup is done inside the row
		// view.
		view = settingsDialog.findViewById( R.id.cfg_mode );
		( (TextView) view.findViewById( R.id.cfg_impactValue ) ).setText( impactString );

		// Board type
		((RadioButton) settingsDialog.findViewById( R.id.cfg_btn_square ))
				.setChecked( settings.isBoardSix() );
		((RadioButton) settingsDialog.findViewById( R.id.cfg_btn_comb ))
				.setChecked( settings.isBoardSeven() );

		// Board desciption
		float boardImpact = ( settings.isBoardSix() ? 0.00f : 0.15f );
		impactString = String.format( "%+d%%", (int) ( boardImpact * 100 ) );
		view = settingsDialog.findViewById( R.id.cfg_boardtype );
		( (TextView) view.findViewById( R.id.cfg_impactValue ) ).setText( impactString );

		// Difficulty of fleet
		chosen = ( settings.armada == 1 );
		((RadioButton) settingsDialog.findViewById( R.id.cfg_btn_normal )).setChecked( chosen );
		((RadioButton) settingsDialog.findViewById( R.id.cfg_btn_easy ))
				.setChecked( !chosen );

		// Desciption of fleet size
		float armadaImpact = ( chosen ? 0.00f : -0.25f );
		impactString = String.format( "%+d%%", (int) ( armadaImpact * 100 ) );
		view = settingsDialog.findViewById( R.id.cfg_armada );
		( (TextView) view.findViewById( R.id.cfg_impactValue ) ).setText( impactString );

		// Safezone
		chosen = ( settings.reveal == 0 );
		( (CheckBox) settingsDialog.findViewById( R.id.cfg_safezoneChecker ) ).setChecked( chosen );

		// Desciption of shrinked victory fields
		float safezoneImpact = ( chosen ? 0.00f : 0.40f );
		// The safezone adds 40% only when reveal is non-zero, that is, when its checkbox is
		// unchecked.
		impactString = String.format( "%+d%%", (int) ( safezoneImpact * 100 ) );
		view = settingsDialog.findViewById( R.id.cfg_safezone );
		( (TextView) view.findViewById( R.id.cfg_impactValue ) ).setText( impactString );

		// Markers
		boolean noMarkers = ( settings.nearTags == 0 );
		( (CheckBox) settingsDialog.findViewById( R.id.cfg_markerChecker ) ).setChecked( ( chosen
				&& noMarkers ? true : false ) );
		( (CheckBox) settingsDialog.findViewById( R.id.cfg_markerChecker ) ).setEnabled( chosen );

		// Description of markers
		float markerImpact = ( chosen && !noMarkers ? 0.10f : 0.00f );
		// Markers count +10% only with the safezone checkbox checked and nearTags non-zero; with
		// the safezone unchecked their box is disabled and unchecked, and they count 0.
		impactString = String.format( "%+d%%", (int) ( markerImpact * 100 ) );
		view = settingsDialog.findViewById( R.id.cfg_marker );
		( (TextView) view.findViewById( R.id.cfg_impactValue ) ).setText( impactString );

		// Sum of all active penalties
		total_impact = armadaImpact + markerImpact + boardImpact + modeImpact + safezoneImpact;
		// The cast truncates toward zero after the float sum.
		total_impact_int = (int) ( total_impact * 100 );
		impactString = String.format( "%+d%%", total_impact_int );
		view = settingsDialog.findViewById( R.id.cfg_impactSum );
		( (TextView) view.findViewById( R.id.cfg_impactValue ) ).setText( impactString );

	}

	/** Event listener setting the controllers' display */
	public void btn_settingsDlg( View selected ) {

		CheckBox eventSender;

		switch ( selected.getId() ) {

			case R.id.cfg_btn_classic:
				userProfile.settings.setMode( 0 );
				break;
			case R.id.cfg_btn_dynamic:
				// Without the "na" extra only a toast appears; the refresh at the end resets the
				// radio buttons to the unchanged setting.
				if ( liteVersion )
					userProfile.settings.setMode( 1 );
				else
					Toast.makeText( this, R.string.not_in_lite, Toast.LENGTH_SHORT ).show();
				break;

			case R.id.cfg_btn_square:
				userProfile.settings.setBoardType( 6 );
				break;
			case R.id.cfg_btn_comb:
				if ( liteVersion )
					userProfile.settings.setBoardType( 7 );
				else
					Toast.makeText( this, R.string.not_in_lite, Toast.LENGTH_SHORT ).show();
				break;

			case R.id.cfg_btn_normal:
				userProfile.settings.armada = 1;
				break;
			case R.id.cfg_btn_easy:
				userProfile.settings.armada = 0;
				break;

			case R.id.cfg_markerChecker:
				eventSender = (CheckBox) selected;
				// The checkbox is inverted against the field: checked stores 0 and unchecked
				// stores 1, matching how refreshSettingsDialog reads nearTags back.
				userProfile.settings.nearTags = ( !eventSender.isChecked() ? 1 : 0 );
				break;

			case R.id.cfg_safezoneChecker:
				eventSender = (CheckBox) selected;
				// Same inversion: a checked safezone box means reveal 0.
				userProfile.settings.reveal = ( !eventSender.isChecked() ? 1 : 0 );
				break;

			default:
				Log.e( logTag, "Unknown button in game settings dialog! Id:"
						+ selected.getId() + ", view:" + selected );
				// An unknown view returns here without refreshing the dialog.
				return;
		}

		// The dialog is redrawn after every accepted click, so the percentages and the marker
		// box's enabled state follow the new settings.
		refreshSettingsDialog();
	}
}
