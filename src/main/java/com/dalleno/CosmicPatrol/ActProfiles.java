package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.dalleno.board.SoundManager;

public class ActProfiles extends Activity {

static final String TAG = ActProfiles.class.getSimpleName();
    
    /*
     * ---- ---- ----
     * ---- Class fields
     * ---- ---- ----
     */
    
    private TheApplication app = null;      //game cache
    private LayoutInflater inflater = null; //used to build dialogs from xml layouts
    
    int profileCount = 0;                   //number of loaded profiles
    PlayerProfile[] profiles = new PlayerProfile[6];    //array of player profiles
    int selectedId = -1;                    //index of the selected profile in the set
    
    SharedPreferences prefs = null;         //cached settings
    private Resources resources = null;     //cached gfx
    private Drawable rowDrawable = null;
    private Drawable selectedRowDrawable = null;
    TableRow[] rows = new TableRow[6];
    
    Handler handler = null;                 //my main UI-thread handler
    Context context = null;                 //myself, usefull on dialogs
    boolean launchedWithNa = false;         //"na" flag of the launching intent
    /**
     * Starts true so that the first onResume defers the music to the first focus gain instead of
     * starting it before the window is shown.
     */
    private boolean hasFocusLost = true; //whether the window lost its focus
    private boolean pendingResume = false;  //something has to be reloaded on resume
    private SoundManager soundManager = null;
    
    /*
     * ---- ---- ----
     * ---- onClick() handlers
     * ---- ---- ----
     */
    
    View.OnClickListener createClickListener = new ProfileNewClick(this);
    View.OnClickListener rowClickListener = new ProfileSlotClick(this);
    View.OnClickListener useClickListener = new ProfileUseClick(this);
   
    
    /*
     * ---- ---- ----
     * ---- dialog, view and menu ids
     * ---- ---- ----
     */

    private final int dialogCreate = 1;
    private final int dialogRename = 2;
    private final int dialogDelete = 3;
    private final int dialogRestoreWarn = 4;
    private final int dialogLimited = 5;
    private final int nickFieldId = 0x70088002;
    private final int deleteTextId = 0x70088003;

    final int menuBackup = Menu.FIRST;
    final int menuRestore = Menu.FIRST + 1;
    final int menuCloudBackup = Menu.FIRST + 2;
    final int menuCloudRestore = Menu.FIRST + 3;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (TheApplication)getApplication();
		handler = new Handler();
        context = this;
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.act_profiles);
        prefs = getSharedPreferences(BattleConstants.shortSetKey, 0);
        launchedWithNa = getIntent().getBooleanExtra("na", false);
	resources = getResources();
	rowDrawable = resources.getDrawable(R.drawable.row);
	selectedRowDrawable = resources.getDrawable(R.drawable.row_sel);
        soundManager = SoundManager.getInstance();
	}

	////////////////////////////////////////////////////////////////////
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }

    ////////////////////////////////////////////////////////////////////
    //called when returning into application
    @Override
	protected void onResume() {
		super.onResume();

		//activity might be resumed but the window isn't focused yet
		//this also happens when user is going into system menus while we are running
		if(hasFocusLost) {
			// Music is started from onWindowFocusChanged once the window has focus again.
			pendingResume = true;
		} else {
			playBackgroundMusic();
		}

	}
    
    @Override
    protected void onPause() {
	super.onPause();
	// Ambient sound is stopped only when the screen is covered, not when it finishes. Leaving this
	// screen through finish() keeps it running into the next one.
	if(!isFinishing() && soundManager != null) {
	    soundManager.stopAmbient();
	}
	
    }
    
    @Override
    protected void onDestroy() {
	super.onDestroy();
	System.gc();
    }

    private void playBackgroundMusic() {
  	  // Plays only while a profile is loaded (profileId >= 0). The flag passed is always true
  	  // here, because of the check below.
  	  if(app.soundManager != null
  			  && !app.soundManager.isAmbientPlaying()
  			  && app.getProfile().profileId >= 0) {
  		  if(app.getProfile().sfxEnabled) {
  		    app.soundManager.playAmbient(app.getProfile().sfxEnabled, R.raw.bgsound, app.getProfile().musicVolume);
  		  }
  	  }
    }
    
    ////////////////////////////////////////////////////////////////////
	//back key handler, confirms the current selection
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Repeats are ignored, so holding back confirms only once. Returning true keeps the
		// default handler from finishing the activity. This screen is left only through useProfile
		// once a selection exists; with no selection the user gets the create dialog or a toast.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{ //back-key press
			confirmSelection();
			return true;
		}
		else
		{ //handle other keys via the default handler
			//(volume keys for ringer sound)
			return super.onKeyDown(keyCode, event);
		}
	}
	
	////////////////////////////////////////////////////////////////////
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		hasFocusLost = !hasFocus;
		// loadProfiles runs on the first focus gain and again on every later one while the list is
		// empty. With no profiles, the create dialog therefore comes back each time the window
		// regains focus.
		if(hasFocus) {
			//something happened while we weren't working
			if(pendingResume) {
				pendingResume = false;
				//playBackgroundMusic
            playBackgroundMusic();
			}
			//re-initialize profile list 
			if(profileCount == 0) {
				//clears invalid references if needed
				loadProfiles();
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////
	//loads and caches all profiles currently known
	final void loadProfiles(){
		// Both arrays have exactly 6 slots, indexed by profile id. Every id stored in the settings
		// must be in 0..5.
		for(int i = 0; i < 6; i++) {
			profiles[i] = null;
			rows[i] = null;
		}
		profileCount = 0;
		// The stored "LastProfileNr" has to be -1 or 0..5, because it indexes profiles[] below.
		if(app.getProfile().profileId < 0){
			//no profile loaded, get last used profileid from prefs
			selectedId = prefs.getInt("LastProfileNr", -1);		
		} else {
			//we already have a profile object
			selectedId = app.getProfile().profileId;
		}
		//declare a single nonstatic varibale to store profile data in
		PlayerProfile theProfile;
		// The profile already held by the application is reused, not reloaded, so edits made to it
		// elsewhere are what gets listed. Each profile is stored under its own profileId, not
		// under i.
		for(int i = 0; i < 6; i++){
			//test if already loaded else loadProfiles and count used slots
			//use data of an existing profile object if present
			if(app.getProfile().profileId == i) {
				theProfile = app.getProfile();
			} else {
				//not in cache yet, try to find and load it in 'theProfile'
				String s = prefs.getString("profile"+i, null);
				// A slot without a "profile<i>" entry is empty and is not counted.
				if(s == null) continue;
				theProfile = new PlayerProfile();
				// A slot that fails to load is left empty and is not counted, so the count matches
				// the non-null entries.
				if(theProfile.load(prefs, i)) { 
					//loading of profile i successful
				} else { //found broken sets
					Log.e(TAG, "Profile seems to be broken, nr: "+i+", pf: "+theProfile.serialize());
					continue;
				}
			}
			//new profile loaded into theProfile, copy it to cache
			//use temp 'theProfile' variable to load new profile into
			//by always loading into 'theProfile', changes on the profile slots array should be impossible
			profiles[theProfile.profileId] = theProfile;
			profileCount+= 1;
			Log.i(TAG, "Profile "+i+" nick:"+theProfile.name+", score:"+theProfile.score+"+"+theProfile.points);

		} //done checking for saved profiles here
		// A remembered id that points at an empty or broken slot falls back to no selection.
		if(selectedId != -1 && profiles[selectedId] == null) {
			Log.e(TAG, "used profile id references an empty slot!");
			selectedId = -1;
		}

		//register click listeners
		findViewById(R.id.bPM_create).setOnClickListener(createClickListener);
		findViewById(R.id.bPM_del).setOnClickListener(new ProfileDeleteClick(this));
		findViewById(R.id.bPM_rename).setOnClickListener(new ProfileRenameClick(this));
		findViewById(R.id.bPM_use).setOnClickListener(useClickListener);
		//re-build UI profile list
		refreshProfileList();
		//make sure we have a selection here
		ensureProfileSelected();
	}

	////////////////////////////////////////////////////////////////////
	//on empty list
	//asks user to create a profile
	//on non-empty list
	//ask user to select a valid profile
	final void ensureProfileSelected(){
		//check if there is anything in the list
		if(profileCount == 0) { //if empty, ask user to create a new profile
			// Same id as dialogCreate.
			showDialog(1);
		} else if(selectedId == -1) {
			//list is non-empty but something is wrong
			Notifier.showToast(context, R.string.tPM_doSelectProfile);
		}
	}
	
	////////////////////////////////////////////////////////////////////
	//(re-)loads profiles into ui row table
	void refreshProfileList()
	{
		//empty the view
		TableLayout cat = (TableLayout) findViewById(R.id.PM_profileList);
		// The row cache is cleared together with the views, so it never points at detached rows
		// after a rebuild.
		cat.removeAllViews();
		for(int i = 0; i < 6; i++){
			rows[i] = null;
		}
		
		//populate list
		for(PlayerProfile ci : profiles)
		{
			if(ci != null)
			{
				TableRow row = createRow(ci);
				// rows[] is indexed by profile id, while the table holds only the non-empty slots
				// in id order. Table position and id can differ.
				rows[ci.profileId] = row;
				cat.addView(row);				
			}
		}//end refreshing the view

	}

	////////////////////////////////////////////////////////////////////
	//used for reloading the table display row by row
	private TableRow createRow(PlayerProfile ci)
	{
		TableRow row = new TableRow(this);
		row.setOnClickListener(rowClickListener);
		TextView txt;
		row.setBackgroundDrawable(((ci.profileId == selectedId) ? selectedRowDrawable : rowDrawable));
		
		//attach texts to rows
		txt = new TextView(this); //name
		txt.setText(ci.name);
		txt.setPadding(4, 4, 4, 4);
		txt.setGravity(Gravity.CENTER_HORIZONTAL);
		row.addView(txt);
		
		txt = new TextView(this); //rank, string ids of the ranks follow each other
		// ci.rank must stay within the run of consecutive rank strings. getString throws
		// Resources.NotFoundException for an id outside it.
		txt.setText(getString(R.string.rank_0+ci.rank));
		txt.setGravity(Gravity.CENTER_HORIZONTAL);
		row.addView(txt);
		
		txt = new TextView(this); //score
		txt.setText(String.valueOf(ci.score));
		txt.setGravity(Gravity.CENTER_HORIZONTAL);
		row.addView(txt);
		
		return row;
	}
	
	////////////////////////////////////////////////////////////////////
    //also de-selects considering current selection
    void selectRow(int profileId)
    {
		//unmark old selection
		if(selectedId != -1)
	    {
			// Both ids, when not -1, need a built row in rows[], or this throws
			// NullPointerException.
			rows[selectedId].setBackgroundDrawable(rowDrawable);
	    }
	    if(profileId != -1)
	    {
	    	rows[profileId].setBackgroundDrawable(selectedRowDrawable);
	    }
		//select new row
		selectedId = profileId;
    }

	////////////////////////////////////////////////////////////////////
	//use currently selected profile
	final void confirmSelection() {
		// Without a selection the screen stays open and prompts again.
		if(selectedId == -1) {
			ensureProfileSelected(); //pass back with same selection
		} else {
			useProfile(selectedId); //pass back with new selection
		}
	} 

	////////////////////////////////////////////////////////////////////
	//dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		AlertDialog alert = null;
		// Each id is built only once and then reused by showDialog. Per-call content belongs in
		// onPrepareDialog.
		switch(id){
		case dialogCreate:
			//create a new nickname
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.create_new_profile)
					.setCancelable(false)
					.setView(inflater.inflate(R.layout.new_profile, null))
					.setPositiveButton(R.string.create,
							new ProfileDialogApply(this))
					.setNegativeButton(android.R.string.cancel,
							new ProfileCreateCancel(this));
			alert = builder.create();
			break;
		case dialogRename: //rename
			//change nickname
			builder = new AlertDialog.Builder(this);
			final EditText nickfield = new EditText(this);
			nickfield.setId(nickFieldId);
			nickfield.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			builder.setTitle(R.string.rename)
					.setCancelable(true)
					.setView(nickfield)
					.setPositiveButton(R.string.rename,
							new ProfileDialogRename(this))
					.setNegativeButton(android.R.string.cancel,
							new ProfileRenameCancel(this));
			alert = builder.create();
			alert.create(); // its field is filled (onPrepareDialog) before it shows
			break;
		case dialogDelete:
			builder = new AlertDialog.Builder(this);
			TextView nameText = new TextView(this);
			nameText.setId(deleteTextId);
			nameText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			nameText.setPadding(4, 4, 4, 4);
			builder.setTitle(R.string.tPM_delete_profile)
					.setCancelable(true)
					.setView(nameText)
					.setPositiveButton(R.string.delete,
							new ProfileDialogDelete(this))
					.setNegativeButton(android.R.string.cancel,
							new ProfileDialogCancel(this));
			alert = builder.create();
			alert.create();
			break;
		case dialogRestoreWarn:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.opmenu_restoreWarn)
					.setCancelable(true)
					.setPositiveButton(R.string.weiter,
							new ProfileRestoreBackupConfirm(this))
					.setNegativeButton(android.R.string.cancel,
					        new ProfileDialogDismiss(this));
			alert = builder.create();
			break;
		case dialogLimited:
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false).setView(inflater.inflate(R.layout.dlg_limited, null))
					.setPositiveButton(R.string.adfree, new ProfileMarketConfirm(this))
                    .setNegativeButton(R.string.accept, new ProfileLimitedCancel(this));
			alert = builder.create();
			break;
		default:
			//return null
			alert = null;
			break;
		}
		return alert;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		EditText nickField;
		TextView nameText;
		Resources res;
		String s;
		switch(id){
			case dialogRename:
				//preset nickname
				nickField = (EditText)dialog.findViewById(nickFieldId);
				// Runs on every showDialog, so the field always shows the currently selected name.
				// It needs a valid selectedId.
				if(nickField != null) nickField.setText(profiles[selectedId].name);
				break;
			case dialogDelete:
				res = getResources();
				s = new String(res.getString(R.string.tPM_name)
						+ ": " + profiles[selectedId].name);
				nameText = (TextView)dialog.findViewById(deleteTextId);
				if(nameText != null) nameText.setText(s);
				break;
			default:
				break;
		}
	}

	////////////////////////////////////////////////////////////////////
	//use specified profile on return, if valid
	final void useProfile(int profileId) {
		//return new currentProfileId
		Intent ret = new Intent();
		// The caller reads the chosen slot from "ProfileToUse".
		ret.putExtra("ProfileToUse", profileId);
		setResult(RESULT_OK, ret);
		//sp stores the last used profileId
		if(prefs.getInt("LastProfileNr", -1) != profileId) {
			// commit() writes synchronously, so the value is stored before finish().
			SharedPreferences.Editor spe = prefs.edit();
			spe.putInt("LastProfileNr", profileId);
			spe.commit();			
		}
		//exit activity
		finish();
	}

	////////////////////////////////////////////////////////////////////
	//creates a new profile in the first free slot from the nickname of the create dialog
	void createProfile(DialogInterface dialog) {
		// Clears the old highlight first, so no stale row stays marked if creation fails.
		selectRow(-1);
		PlayerProfile newProfile = new PlayerProfile();
		//find a free slot
		int freeId = -1;
		for(int i = 0; i < 6; i++) {
			if(profiles[i] == null) {
				freeId = i;
				break;
			}
		}
		newProfile.profileId = freeId;
		if(newProfile.profileId == -1) {
			Log.e(TAG, "cannot find free profile-id to use!");
			Notifier.showToastForDuration(this, R.string.ErrPM_AllProfilesOccupied, 1);
		} else {
			// The nickname is trimmed before it is validated. " Ace " is stored as "Ace".
			String nick = ((TextView)((Dialog)dialog).findViewById(R.id.NP_nickname)).getText().toString().trim();
			if(!validateNickname(nick)) {
				//ask again
				showDialog(dialogCreate);
			} else {
				newProfile.name = nick;
				// No row or cache entry is added here, because useProfile ends the activity right
				// after.
				selectedId = newProfile.profileId;
				profileCount++;
				SharedPreferences.Editor spe = prefs.edit();
				newProfile.saveTo(spe);
				spe.putInt("LastProfileNr", newProfile.profileId);
				spe.commit();
				useProfile(newProfile.profileId);
			}
		}
	}

	////////////////////////////////////////////////////////////////////
	//renames the selected profile to the nickname of the rename dialog
	void renameProfile(DialogInterface dialog) {
		// Keeping the unchanged name does nothing; validateNickname would find it "already in use".
		String nick = ((EditText)((Dialog)dialog).findViewById(nickFieldId)).getText().toString().trim();
		if(!nick.equals(profiles[selectedId].name) && validateNickname(nick)) {
			PlayerProfile p = profiles[selectedId];
			if(!nick.equals(p.name)) {
				p.name = nick;
				SharedPreferences.Editor spe = prefs.edit();
				p.saveTo(spe);
				spe.commit();
				if(p.profileId != -1) {
					TableRow row = rows[p.profileId];
					if(row != null) {
						//replace the row at its old position
						TableLayout cat = (TableLayout)findViewById(R.id.PM_profileList);
						// Remove and re-add at the same index keep the row's position in the
						// table.
						int index = cat.indexOfChild(row);
						cat.removeViewAt(index);
						rows[p.profileId] = createRow(p);
						cat.addView(rows[p.profileId], index);
					}
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////
	//deletes the selected profile from cache, settings and ui
	void deleteSelectedProfile() {
		// Needs a valid selectedId.
		PlayerProfile p = profiles[selectedId];
		profiles[selectedId] = null;
		if(profileCount == 0) {
			Log.e(TAG, "invalid profile count");
		} else {
			profileCount--;
		}
		SharedPreferences.Editor spe = prefs.edit();
		// The remembered id is dropped only when it is the deleted one, so other selections
		// survive.
		if(prefs.getInt("LastProfileNr", -1) == p.profileId) {
			spe.remove("LastProfileNr");
		}
		p.erase(spe, this);
		spe.commit();
		// The application must not keep the deleted profile, or loadProfiles lists it again.
		if(app.getProfile() == p) {
			app.setProfile(new PlayerProfile());
		}
		if(p.profileId != -1) {
			TableRow row = rows[p.profileId];
			if(row != null) {
				((TableLayout)findViewById(R.id.PM_profileList)).removeView(row);
				// The removed row is still in rows[], so unmarking it here is harmless. Afterwards
				// selectedId is -1, which makes the next call a no-op. ensureProfileSelected then
				// asks to create or select a profile.
				selectRow(-1);
			}
		}
		selectRow(selectedId);
		ensureProfileSelected();
	}

	////////////////////////////////////////////////////////////////////
	//restores the settings from the local backup file
	void restoreBackup() {
		// The cached settings are released before the file is restored. They are re-fetched only
		// when the restore fails.
		prefs = null;
		System.gc();
		if(!Notifier.restoreSettings(context, BattleConstants.backupFileName)) {
			prefs = getSharedPreferences(BattleConstants.shortSetKey, 0);
			Notifier.showToast(context, R.string.failed);
		} else {
			// After a successful restore the activity ends with prefs still null, so nothing after
			// this point may read prefs.
			finish();
		}
	}

	////////////////////////////////////////////////////////////////////
	//backs up the settings and opens the market page of the ad-free edition
	void openMarket() {
		// The backup runs first, and the market is opened even when the backup failed.
		if(!Notifier.backupSettings(getApplicationContext(), BattleConstants.autoBackupFileName)) {
			Notifier.showToastForDuration(context, R.string.autobkup_failed, 1);
		}
		Uri uri = Uri.parse("market://search?q=pname:com.dalleno.CosmicPatrolEx");
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
		try {
			startActivity(intent);
		} catch(ActivityNotFoundException e) {
			Log.e(TAG, "Failed to start market activity! " + e);
			Toast.makeText(context, "no market!", Toast.LENGTH_SHORT).show();
		}
	}

	////////////////////////////////////////////////////////////////////
	//checks a nickname for length, valid characters and name space collision
	private boolean validateNickname(String nick){
		boolean ok = false; //fail
		// Length is counted after trimming and must be 1..16.
		int n = nick.length();
		if(n <= 0){ //nothing entered
			Notifier.showToastForDuration(this, R.string.ErrPM_ProfileNameTooShort, 0);
		} else if(n > 16){ //too long name
			Notifier.showToastForDuration(this, R.string.ErrPM_ProfileNameTooLong, 0);
		} else if( nick.matches(".*\\W.*") == true ) { //non-alphanumeric char
			Notifier.showToastForDuration(this, R.string.ErrPM_UseAlphanumForNick, 0);
		} else { //check for sameness
			//check other profiles
			ok = true;
			for(PlayerProfile p : profiles)
			{
				// The comparison is case-sensitive, so "ace" and "Ace" can both exist.
				if(p!=null && p.name.equals(nick)){
					Notifier.showToastForDuration(this, R.string.ErrPM_ProfileNickAlreadyInUse, 0);
					ok = false; //defect: nickname already in use
					break;
				}
			}
		}
		return ok;
	}
    
    ////////////////////////////////////////////////////////////////////
    //creates the menu items
	// Initialize the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = super.onCreateOptionsMenu(menu);
		if(res) {
			menu.add(0, menuBackup, 0, R.string.opmenu_backup);		
			menu.add(0, menuRestore, 0, R.string.opmenu_restore);		
			menu.add(0, menuCloudBackup, 0, R.string.opmenu_cloudBackup);
			menu.add(0, menuCloudRestore, 0, R.string.opmenu_cloudRestore);
		}
		return res;
	}
	
    ////////////////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = true;
		switch (item.getItemId()) {
		case menuBackup:
		{
			boolean backupOk;
			backupOk = Notifier.backupSettings(context, BattleConstants.backupFileName);
			Notifier.showToast(context, (backupOk?R.string.done:R.string.failed));
			break;
		}
		case menuRestore:
			showDialog(dialogRestoreWarn);
			break;
		case menuCloudBackup:
		{
			BackupManager bm = new BackupManager(this);
			bm.dataChanged();
			Log.i(TAG, "Asked Google cloud for a delayed backup!");
			break;
		}
		case menuCloudRestore:
		{
			//save current settings as a local file
			boolean backupOk;
			backupOk = Notifier.backupSettings(context, BattleConstants.pregameBackupFileName);
			Log.i(TAG, "Request for restoring from Google-Cloud, create local backup: "+(backupOk?"done":"failed"));
			//trigger cloud access
			BackupManager bm = new BackupManager(this);
			//register result handler and sync
			bm.requestRestore(new ProfileCloudRestoreObserver(this));
			break;
		}
		default:
			ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}

}
