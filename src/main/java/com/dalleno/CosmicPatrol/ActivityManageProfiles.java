/*
 * Shows up to six player profiles stored in shared preferences as a selectable table, and lets the
 * player create, rename, delete, back up and restore them before returning the chosen slot to the
 * caller. Profiles are read from the preferences when the window gains focus while none are
 * loaded; the same step wires the buttons and builds the rows. After that the profiles array, the
 * rows array and selectedIndex are kept in step, with each profile stored at the index equal to
 * its profileId. Dialogs are built once per id in onCreateDialog and refreshed with the selected
 * profile's name in onPrepareDialog, and their button listeners call back into the activity.
 * Leaving the screen goes through finishWithProfile, which sets the result extra and records the
 * slot as the last one used.
 */
package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalleno.board.SoundManager;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.User;

public class ActivityManageProfiles extends Activity {
	/**
	 * Number of non-null entries in profiles; while it is zero, onWindowFocusChanged reloads
	 * everything from the preferences.
	 */
	int profileCount = 0;
	/**
	 * Slot table indexed by profileId; a null entry is a free slot, and the fixed size of 6 is the
	 * profile limit used throughout.
	 */
	PlayerProfile[] profiles = new PlayerProfile[6];
	/**
	 * Slot of the highlighted profile, or -1 for none; it indexes profiles and rows directly, so
	 * any other value must point at a filled slot.
	 */
	int selectedIndex = -1;
	SharedPreferences prefs = null;
	private LayoutInflater inflater;
	private Resources resources = null;
	private Drawable rowDrawable = null;
	private Drawable selectedRowDrawable = null;
	/**
	 * One table row per slot, parallel to profiles, so a clicked view can be mapped back to its
	 * slot and a row can be replaced or removed in place.
	 */
	TableRow[] rows = new TableRow[6];
	Handler handler = null;
	Context context = null;
	/**
	 * Taken from the "na" intent extra; when false, creating a further profile first shows the
	 * limited dialog.
	 */
	boolean noAdsMode = false;
	private SoundManager musicManager = null;

	private View.OnClickListener createListener = new CreateButtonListener(this);
	private View.OnClickListener rowListener = new RowClickListener(this);
	private View.OnClickListener useListener = new UseButtonListener(this);
	
	// constants for dialogs
	private final int createDialogId = 1;         // dialog for profile creation
	private final int renameDialogId = 2;        // dialog for renaming a profile
	private final int deleteDialogId = 3;        // dialog for deleting the selected profile
	private final int restoreDialogId = 4;
	private final int limitedDialogId = 5;
	
	// ids of the widgets created in code for the rename and delete dialogs
	private final int nickEditId = 0x70000002;
	private final int deleteLabelId = 0x70000003;
	
	// option menu item ids
	private int backupMenuId = 1;
	private int restoreMenuId = 2;
	
	/**
	 * Builds one clickable row with name, rank label and score, marked as selected when its
	 * profileId equals selectedIndex; the caller must store it in rows and add it to the table.
	 */
	private TableRow buildProfileRow(PlayerProfile p)
	{
		final int padding = 4;
		TableRow	tr = new TableRow(this);
		TextView tv;
		tr.setOnClickListener(rowListener);
		tr.setBackgroundDrawable((p.profileId == selectedIndex) ? selectedRowDrawable : rowDrawable);
		tv = new TextView(this);
		tv.setText(p.name);
		tv.setPadding(padding, padding, padding, padding);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tr.addView(tv);
		tv = new TextView(this);
		// rank names are consecutive string resources
		tv.setText(getString(R.string.rank_0 + p.rank));
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tr.addView(tv);
		tv = new TextView(this);
		tv.setText(String.valueOf(p.score));
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tr.addView(tv);
		return tr;
	}

	/**
	 * With no profiles left the create dialog is forced open; otherwise this only reminds the
	 * player to pick one when none is highlighted, and does nothing when one is.
	 */
	final void promptCreateProfile()
	{
		if (profileCount == 0)
			showDialog(createDialogId);
		else {
			if (selectedIndex == -1)
				Notifier.showToast(this, R.string.tPM_doSelectProfile);
		}
	}
	
	/**
	 * Moves the highlight from the current row to row c, where -1 on either side means no row; for
	 * example highlightProfile(-1) just clears the old highlight. rows[c] must be filled whenever
	 * c is not -1.
	 */
	private void highlightProfile(int c)
	{
		if (selectedIndex != -1) rows[selectedIndex].setBackgroundDrawable(rowDrawable);
		if (c != -1) rows[c].setBackgroundDrawable(selectedRowDrawable);
		selectedIndex = c;
	}
	
	void selectProfile(int index)
	{
		highlightProfile(index);
	}
	
	/**
	 * Takes the lowest null slot as the new id; for example, with slots 0 and 1 taken and slot 2
	 * free, the profile gets id 2. A rejected name reopens the create dialog so the player can
	 * retry. On success the profile and LastProfileNr are saved in one commit and the screen
	 * finishes with the new slot.
	 */
	void createProfile(DialogInterface dialog)
	{
		// Clearing the highlight first means no profile stays selected while a rejected name is
		// being retyped.
		highlightProfile(-1);
		PlayerProfile p = new PlayerProfile();
		// look for the first free profile slot
		int slot = 0;
		while (true) {
			if (slot >= 6) {
				slot = -1;
				break;
			}
			if (profiles[slot] == null)
				break;
			slot++;
		}
		p.profileId = slot;
		if (p.profileId == -1) {
			Log.e("ActivityManageProfiles", "cannot find free profile-id to use!");
			Notifier.showToastForDuration(this, R.string.ErrPM_AllProfilesOccupied, Toast.LENGTH_LONG);
		} else {
			// Reads the name from the inflated new_profile layout; surrounding spaces are trimmed
			// before validation.
			String nick = ((TextView)((Dialog)dialog).findViewById(R.id.NP_nickname)).getText().toString().trim();
			if (!validateProfileName(nick))
				showDialog(createDialogId);
			else {
				p.name = nick;
				// profiles[slot] is not filled here because the screen finishes at once; the
				// caller receives the slot through the result.
				selectedIndex = p.profileId;
				profileCount++;
				SharedPreferences.Editor e = prefs.edit();
				p.saveTo(e);
				e.putInt("LastProfileNr", p.profileId);
				e.commit();
				finishWithProfile(p.profileId);
			}
		}
	}
	
	/**
	 * Accepts 1 to 16 characters made only of letters, digits and underscore, since any other
	 * character matches \W. It also rejects a name already held by any slot, compared
	 * case-sensitively. Each rejection shows its own toast and returns false.
	 */
	private boolean validateProfileName(String s)
	{
		int len = s.length();
		if (len <= 0) {
			Notifier.showToastForDuration(this, R.string.ErrPM_ProfileNameTooShort, Toast.LENGTH_SHORT);
			return false;
		}
		if (len > 16) {
			Notifier.showToastForDuration(this, R.string.ErrPM_ProfileNameTooLong, Toast.LENGTH_SHORT);
			return false;
		}
		if (s.matches(".*\\W.*")) {
			Notifier.showToastForDuration(this, R.string.ErrPM_UseAlphanumForNick, Toast.LENGTH_SHORT);
			return false;
		}
		// check wether name is already in use
		for (PlayerProfile p : profiles)
		{
			if (p == null) continue;
			if (p.name.equals(s)) {
				Notifier.showToastForDuration(this, R.string.ErrPM_ProfileNickAlreadyInUse, Toast.LENGTH_SHORT);
				return false;
			}
		}
		return true;
	}
	
	private void populateProfileList()
	{
		TableLayout tl = (TableLayout)findViewById(R.id.PM_profileList);
		int c = 0;
		c = 0;
		// Only the row references are reset; views already in the table are not removed here.
		while (c < 6) {
			rows[c]=null;
			c++;
		}
		// Rows are added in slot order, so the table lists profiles by profileId.
		for (PlayerProfile p : profiles) {
			if (p == null) continue;
			TableRow tr = buildProfileRow(p);
			rows[p.profileId] = tr;
			tl.addView(tr);
		}
	}
	
	/**
	 * Returns the slot in the "ProfileToUse" extra with RESULT_OK. LastProfileNr is written only
	 * when it differs, so reusing the same profile skips the commit.
	 */
	final void finishWithProfile(int index)
	{
		Intent result = new Intent();
		result.putExtra("ProfileToUse", index);
		setResult(RESULT_OK, result);
		if (prefs.getInt("LastProfileNr", -1) != index)
		{
			// update to shared prefs
			SharedPreferences.Editor e = prefs.edit();
			e.putInt("LastProfileNr", index);
			e.commit();
		}
		finish();
	}
	
	/**
	 * Needs a selected profile. An unchanged name is ignored without a toast; a new valid one is
	 * saved, and the row is rebuilt and put back at the same table index so the list order stays
	 * the same.
	 */
	void renameProfile(DialogInterface dialog)
	{
		String nick = ((EditText)((Dialog)dialog).findViewById(nickEditId)).getText().toString().trim();
		if (!nick.equals(profiles[selectedIndex].name) && validateProfileName(nick)) {
			PlayerProfile p = profiles[selectedIndex];
			if (!nick.equals(p.name)) {
				p.name = nick;
				SharedPreferences.Editor e = prefs.edit();
				p.saveTo(e);
				e.commit();
				if (p.profileId != -1) {
					TableRow tr = rows[p.profileId];
					if (tr != null) {
						// replace the row at the same position
						TableLayout tl = (TableLayout)findViewById(R.id.PM_profileList);
						int pos = tl.indexOfChild(tr);
						tl.removeViewAt(pos);
						rows[p.profileId] = buildProfileRow(p);
						tl.addView(rows[p.profileId], pos);
					}
				}
			}
		}
	}
	
	/**
	 * Back and the use button both end up here: with a profile selected the screen returns it,
	 * otherwise the player is prompted to create or select one and the screen stays open.
	 */
	final void handleBack()
	{
		// go back to somewhere depending wether a profile is selected or not
		if (selectedIndex == -1)
			promptCreateProfile();
		else
			finishWithProfile(selectedIndex);
	}
	
	/**
	 * Frees the selected slot and drops LastProfileNr if it pointed there. It then removes the
	 * slot's profile and settings keys and its pending game files, whose names are a string
	 * resource followed by the slot number. Afterwards the highlight is cleared, and the create
	 * dialog appears if no profiles remain.
	 */
	void deleteSelectedProfile()
	{
		PlayerProfile p = profiles[selectedIndex];
		profiles[selectedIndex] = null;
		if (profileCount == 0)
			Log.e("ActivityManageProfiles", "invalid profile count");
		else
			profileCount--;
		SharedPreferences.Editor e = prefs.edit();
		if (prefs.getInt("LastProfileNr", -1) == p.profileId)
			e.remove("LastProfileNr");
		// The id forms the preference keys and file names below, so an id outside 0..5 is refused
		// before any of them are touched.
		if (p.profileId < 0 || p.profileId >= 6)
			throw new RuntimeException("invalid entry-id: " + p.profileId);
		e.remove("profile" + p.profileId);
		e.remove("settings" + p.profileId);
		deleteFile(getResources().getString(R.string.fPendingGame) + p.profileId);
		deleteFile(getResources().getString(R.string.fPendingNetGame) + p.profileId);
		e.commit();
		if (p.profileId != -1) {
			TableRow tr = rows[p.profileId];
			if (tr != null) {
				((TableLayout)findViewById(R.id.PM_profileList)).removeView(tr);
				highlightProfile(-1);
			}
		}
		highlightProfile(selectedIndex);
		promptCreateProfile();
	}
	
	/**
	 * Writes an automatic backup first and carries on even if it fails, after showing a toast. It
	 * then opens the store search, or shows a toast when no app handles the market link.
	 */
	void backupAndOpenMarket()
	{
		if (!Notifier.backupSettings(context, BattleConstants.autoBackupFileName))
			Notifier.showToastForDuration(context, R.string.autobkup_failed, Toast.LENGTH_LONG);
		Uri uri = Uri.parse("market://search?q=pname:com.dalleno.CosmicPatrolEx");
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Log.e("ActivityManageProfiles", "Failed to start market activity! " + ex);
			Toast.makeText(context, "no market!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * resultCode and data are never read, so callers may pass null data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
		// Request 61 re-reads the signed-in Scoreloop user's display name; a non-empty name is
		// shown and stored as SlNick.
		case 61:
			// check if the Scoreloop user has a different name than ours
			User slUser = Session.getCurrentSession().getUser();
			if (slUser != null) {	
				String slNick = slUser.getDisplayName();
				if (slNick != null && slNick.length()>0 && slNick != prefs.getString("SlNick", "")) {
					// if we have a new name, set it as display name and save it to the prefs.
					((TextView)findViewById(R.id.fPM_slName)).setText(slNick);
					SharedPreferences.Editor e = prefs.edit();
					e.putString("SlNick", slNick);
					e.commit();	
				}
			}
			break;
		}
	}

	/**
	 * Sets up the fields used later; profiles are not loaded here but on window focus in
	 * onWindowFocusChanged.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		context = this;
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		setContentView(R.layout.manage_profiles);
		// Profiles, their settings and LastProfileNr all live in this single private preferences
		// file.
		prefs = getSharedPreferences(BattleConstants.shortSetKey, MODE_PRIVATE);
		
		noAdsMode = getIntent().getBooleanExtra("na", false);
		
		resources = getResources();
		rowDrawable = resources.getDrawable(R.drawable.row);
		selectedRowDrawable = resources.getDrawable(R.drawable.row_sel);
		
		((TextView)findViewById(R.id.fPM_slName)).setText(prefs.getString("SlNick", " --- "));
		((Button)findViewById(R.id.bPM_slRename)).setOnClickListener(new SlRenameListener(this));
		
		musicManager = SoundManager.getInstance();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder = null;
		switch (id) {
		case createDialogId:
			builder = new AlertDialog.Builder(this);
			// Not cancelable, so the back key cannot dismiss it and only its two buttons close it.
			builder.setMessage(R.string.create_new_profile)
				   .setCancelable(false)
				   .setView(inflater.inflate(R.layout.new_profile, null))
				   .setPositiveButton(R.string.create, new CreateConfirmListener(this))
				   .setNegativeButton(R.string.cancel, new CreateCancelListener(this));
			dialog = builder.create();
			break;
		case renameDialogId:
			builder = new AlertDialog.Builder(this);
			// the dialog content is built by code, so onPrepareDialog can
			// find the edit field by its id and fill in the current name.
			EditText nEdit = new EditText(this);	
			nEdit.setId(nickEditId);
			nEdit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			builder.setTitle(R.string.rename)
				   .setCancelable(true)
				   .setView(nEdit)
				   .setPositiveButton(R.string.rename, new RenameConfirmListener(this))
				   .setNegativeButton(R.string.cancel, new RenameCancelListener(this));
			dialog = builder.create();
			dialog.create(); // its field is filled (onPrepareDialog) before it shows
			break;
		case deleteDialogId:
			builder = new AlertDialog.Builder(this);
			TextView dLabel = new TextView(this);
			dLabel.setId(deleteLabelId);
			dLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dLabel.setPadding(4, 4, 4, 4);
			builder.setTitle(R.string.tPM_delete_profile)
			   .setCancelable(true)
			   .setView(dLabel)
			   .setPositiveButton(R.string.delete, new DeleteConfirmListener(this))
			   .setNegativeButton(R.string.cancel, new DeleteCancelListener(this));
			dialog = builder.create();
			dialog.create();
			break;
		case restoreDialogId:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.opmenu_restoreWarn)
				   .setCancelable(true)
				   .setPositiveButton(R.string.weiter, new RestoreConfirmListener(this))
				   .setNegativeButton(R.string.cancel, new RestoreCancelListener(this));
			dialog = builder.create();
			break;
		// The positive button backs up settings and opens the store; the negative one only closes
		// the dialog.
		case limitedDialogId:
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false)
				   .setView(inflater.inflate(R.layout.dlg_limited, null))
				   .setPositiveButton(R.string.adfree, new AdFreeListener(this))
				   .setNegativeButton(R.string.accept, new AcceptLimitedListener(this));
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		Resources r;
		EditText et;
		String txt;
		TextView tv;
		super.onPrepareDialog(id, dialog);
		// onCreateDialog runs once per id but this runs on every show, so the current nickname is
		// filled in here.
		switch (id) {
		// Both cases read profiles[selectedIndex], so these dialogs may only open while a profile
		// is selected, which the rename and delete button listeners check.
		case renameDialogId:
			et = (EditText)dialog.findViewById(nickEditId);
			if (et != null)
				et.setText(profiles[selectedIndex].name);
			break;
		case deleteDialogId:
			r = getResources();
			txt = new String(r.getString(R.string.tPM_name) + ": " + profiles[selectedIndex].name);
			tv = (TextView)dialog.findViewById(deleteLabelId);
			if (tv != null)
				tv.setText(txt);
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = super.onCreateOptionsMenu(menu);
		// Items are added only when the superclass reports that the menu should be shown.
		if (result == true)
		{
			menu.add(0, backupMenuId, 0, R.string.opmenu_backup);
			menu.add(0, restoreMenuId, 0, R.string.opmenu_restore);
		}
		return result;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first event of a press is handled, so holding the key calls handleBack once;
		// repeats go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			handleBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		int id = item.getItemId();
		boolean done;
		
		switch (id)
		{
		case 1:
			// backup was selected
			done = Notifier.backupSettings(context, BattleConstants.backupFileName);
			Notifier.showToast(context, done ? R.string.done : R.string.failed);
			break;
		case 2:
			// restore was selected, ask for confirmation first
			showDialog(restoreDialogId);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Ambient sound is stopped only when the pause does not come from finishing the activity.
		if (!isFinishing())
		{			
			if (musicManager != null)
				musicManager.stopAmbient();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restarts ambient sound using the selected profile's sound flag and volume; with no
		// selection, such as before the first load, nothing plays.
		if (musicManager != null && selectedIndex >= 0 && selectedIndex < profiles.length) {
			PlayerProfile p = profiles[selectedIndex];
			musicManager.playAmbient(p.sfxEnabled, R.raw.bgsound, p.musicVolume);
		}
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Because of this early return, a later focus change keeps the loaded list, while with
		// zero profiles the load runs again on every focus gain.
		if (!hasFocus || profileCount != 0) return; // do nothing if we don't have focus or we already read the profiles
		PlayerProfile pr;
		int c;
		c = 0;
		while (c < 6) {
			profiles[c] = null;
			rows[c] = null;
			c++;
		}
		profileCount = 0;
		
		selectedIndex = prefs.getInt("LastProfileNr", -1);
		c = 0;
		// Loads each slot whose "profile<n>" key exists; for example, keys profile0 and profile3
		// yield two profiles, in slots 0 and 3.
		while (c < 6) {
			if (prefs.getString("profile" + c, null) != null) {
				pr = new PlayerProfile();
				if (pr.load(prefs, c))
				{
					// if the entry is in order and valid, increase our profile list.
					profiles[pr.profileId] = pr;
					profileCount++;
				}
				else
				{
					Log.e("ActivityManageProfiles", "Profile seems to be broken, nr: " + c + ", name: " + pr.name);
				}
			}
			c++;
		}
		
		// check consistency of selectedIndex
		if (selectedIndex != -1 && profiles[selectedIndex] == null) {
			Log.e("ActivityManageProfiles", "used profile id references an empty slot!");
			selectedIndex = -1;
		}
				
		findViewById(R.id.bPM_create).setOnClickListener(createListener);
		findViewById(R.id.bPM_del).setOnClickListener(new DeleteButtonListener(this));
		findViewById(R.id.bPM_rename).setOnClickListener(new RenameButtonListener(this));
		findViewById(R.id.bPM_use).setOnClickListener(useListener);
		
		// Rows are built only after all slots are loaded and selectedIndex is checked, so the
		// stored selection is highlighted right away.
		populateProfileList();
		promptCreateProfile();
		return;
	}

	/** Opens the create dialog, or first the limited dialog as ActProfiles' ProfileNewClick does. */
	static final class CreateButtonListener implements View.OnClickListener {
		final ActivityManageProfiles pm;
		CreateButtonListener(ActivityManageProfiles pm) { this.pm = pm; }
		public void onClick(View v) {
			// With ads on and at least one profile, the limited dialog replaces creation;
			// otherwise the six-profile limit is checked before the create dialog opens.
			if (!pm.noAdsMode && pm.profileCount > 0)
				pm.showDialog(pm.limitedDialogId);
			else if (pm.profileCount == 6)
				Notifier.showToastForDuration(pm, R.string.tPM_haveMaxProfiles, Toast.LENGTH_LONG);
			else
				pm.showDialog(pm.createDialogId);
		}
	}

	/** Selects the profile whose row was clicked. */
	static final class RowClickListener implements View.OnClickListener {
		final ActivityManageProfiles pm;
		RowClickListener(ActivityManageProfiles pm) { this.pm = pm; }
		public void onClick(View v) {
			// Compares the clicked view by identity with each stored row; a view not found in rows
			// selects nothing.
			for (int i = 0; i < 6; i++) {
				if (pm.rows[i] == v) {
					pm.selectProfile(i);
					break;
				}
			}
		}
	}

	static final class UseButtonListener implements View.OnClickListener {
		final ActivityManageProfiles pm;
		UseButtonListener(ActivityManageProfiles pm) { this.pm = pm; }
		/**
		 * Same path as the back key.
		 */
		public void onClick(View v) { pm.handleBack(); }
	}

	/** Asks before deleting; needs a selected profile. */
	static final class DeleteButtonListener implements View.OnClickListener {
		final ActivityManageProfiles pm;
		DeleteButtonListener(ActivityManageProfiles pm) { this.pm = pm; }
		public void onClick(View v) {
			if (pm.selectedIndex != -1) pm.showDialog(pm.deleteDialogId);
		}
	}

	/** Opens the rename dialog; needs a selected profile. */
	static final class RenameButtonListener implements View.OnClickListener {
		final ActivityManageProfiles pm;
		RenameButtonListener(ActivityManageProfiles pm) { this.pm = pm; }
		public void onClick(View v) {
			if (pm.selectedIndex != -1) pm.showDialog(pm.renameDialogId);
		}
	}

	static final class CreateConfirmListener implements DialogInterface.OnClickListener {
		final ActivityManageProfiles pm;
		CreateConfirmListener(ActivityManageProfiles pm) { this.pm = pm; }
		/**
		 * The dialog is passed along so createProfile can read the typed name from it.
		 */
		public void onClick(DialogInterface dialog, int which) { pm.createProfile(dialog); }
	}

	static final class RenameConfirmListener implements DialogInterface.OnClickListener {
		final ActivityManageProfiles pm;
		RenameConfirmListener(ActivityManageProfiles pm) { this.pm = pm; }
		/**
		 * renameProfile reads the edit field through the fixed nickEditId.
		 */
		public void onClick(DialogInterface dialog, int which) { pm.renameProfile(dialog); }
	}

	static final class DeleteConfirmListener implements DialogInterface.OnClickListener {
		final ActivityManageProfiles pm;
		DeleteConfirmListener(ActivityManageProfiles pm) { this.pm = pm; }
		public void onClick(DialogInterface dialog, int which) { pm.deleteSelectedProfile(); }
	}

	/** Restores the backup file as ActProfiles.restoreBackup does; on success the list is stale, so the screen ends. */
	static final class RestoreConfirmListener implements DialogInterface.OnClickListener {
		final ActivityManageProfiles pm;
		RestoreConfirmListener(ActivityManageProfiles pm) { this.pm = pm; }
		public void onClick(DialogInterface dialog, int which) {
			// The warning dialog is closed before the restore runs, so it is not left open when
			// the activity finishes.
			dialog.cancel();
			if (Notifier.restoreSettings(pm.context, BattleConstants.backupFileName))
				pm.finish();
			else
				Notifier.showToast(pm.context, R.string.failed);
		}
	}

	static final class AdFreeListener implements DialogInterface.OnClickListener {
		final ActivityManageProfiles pm;
		AdFreeListener(ActivityManageProfiles pm) { this.pm = pm; }
		public void onClick(DialogInterface dialog, int which) {
			// Closes the limited dialog, then backs up and opens the store.
			dialog.cancel();
			pm.backupAndOpenMarket();
		}
	}

	/** The cancel and accept buttons of the dialogs only close them. */
	static class CreateCancelListener implements DialogInterface.OnClickListener {
		CreateCancelListener(ActivityManageProfiles pm) { }
		public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
	}
	static final class RenameCancelListener extends CreateCancelListener {
		RenameCancelListener(ActivityManageProfiles pm) { super(pm); }
	}
	static final class DeleteCancelListener extends CreateCancelListener {
		DeleteCancelListener(ActivityManageProfiles pm) { super(pm); }
	}
	static final class RestoreCancelListener extends CreateCancelListener {
		RestoreCancelListener(ActivityManageProfiles pm) { super(pm); }
	}
	static final class AcceptLimitedListener extends CreateCancelListener {
		AcceptLimitedListener(ActivityManageProfiles pm) { super(pm); }
	}

	/**
	 * The sign-in service's own screen can't be had (its stand-in has nobody signed in), so the
	 * name is read back at once, as on the return from that screen (request 61).
	 */
	static final class SlRenameListener implements View.OnClickListener {
		final ActivityManageProfiles pm;
		SlRenameListener(ActivityManageProfiles pm) { this.pm = pm; }
		/**
		 * onActivityResult reads only the request code, so the cancel result and null data have no
		 * effect.
		 */
		public void onClick(View v) { pm.onActivityResult(61, Activity.RESULT_CANCELED, null); }
	}
}
