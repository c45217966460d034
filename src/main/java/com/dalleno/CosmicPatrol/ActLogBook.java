package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

/**
 * The main screen: checks the licence, then shows the game panel; also holds the ad banner.
 */
public class ActLogBook extends Activity {
	static final String logTag = ActLogBook.class.getSimpleName();

	static final int licenseUnchecked = 0;
	static final int licensePit = 1;
	static final int licenseZirconia = 2;
	static final String licenseTypeKey = "licenseType";
	/** Licence type a retry checks with. */
	static int restartLicenseType = licenseUnchecked;

	final Handler uiHandler = new Handler();
	TheApplication app = null;
	Context appContext = null;
	SharedPreferences prefs = null;
	int licenseType = licenseUnchecked;
	String errorDetail = null;
	com.samsung.zirconia.a zirconiaChecker = null;
	private AlertDialog licenseDialog = null;
	/** Request codes of the profiles and the settings screens. */
	static final int REQ_PROFILES = 21;
	static final int REQ_SETTINGS = 22;
	/** Request codes of the game against the computer: setup, then battle. */
	static final int REQ_SETUP = 11;
	static final int REQ_BATTLE = 13;
	/** The main screen that refreshBook() refreshes. */
	private static ActLogBook current = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logbook);
		app = (TheApplication) getApplication();
		appContext = getApplicationContext();
		prefs = getSharedPreferences(BattleConstants.shortSetKey, MODE_PRIVATE);

		findViewById(R.id.LB_buy).setOnClickListener(new LogBookClickListener(this));
		findViewById(R.id.LB_continue).setOnClickListener(new PendingGameClickListener(this));
		current = this;
		AdView adView = (AdView) findViewById(R.id.adMob);
		adView.a(new AdBannerListener(findViewById(R.id.LB_banner)));
		if (app.isVariant()) {
			findViewById(R.id.LB_banner).setVisibility(View.GONE);
		} else {
			adView.a(new AdRequest());
		}

		loadProfile(-1);
		licenseType = prefs.getInt(licenseTypeKey, licenseUnchecked);
		checkLicense(licenseType);
	}

	/** Asks the store's licence server; its listener answers with showNewGameUi or onLicenseFailed. */
	void checkLicense(int type) {
		if (type == licenseZirconia || DebugFlags.samsungStore) {
			zirconiaChecker = new com.samsung.zirconia.a(this);
			zirconiaChecker.a(new ZirconiaLicenseListener(this));
			zirconiaChecker.a(false, false);
		} else {
			// The store's public key is not part of the sources.
			new de.androidpit.a.c(this, getPackageName(), "").a(new PitLicenseListener(this));
		}
	}

	void showNewGameUi() {
		runOnUiThread(() -> findViewById(R.id.LB_gamePanel).setVisibility(View.VISIBLE));
	}

	void onPitLicenseError() {
		onLicenseFailed();
	}

	/** Shows errorDetail with Retry, Exit and Cancel; a dialog still open only takes the new text. */
	void onLicenseFailed() {
		runOnUiThread(() -> {
			if (isFinishing()) return;
			if (licenseDialog != null && licenseDialog.isShowing()) {
				licenseDialog.setMessage(errorDetail);
				return;
			}
			licenseDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.lic_title)
				.setMessage(errorDetail)
				.setPositiveButton(R.string.lic_retry, new DelayedRestartListener(this))
				.setNegativeButton(R.string.lic_exit, new ClearLogDialogListener(this))
				.setNeutralButton(R.string.lic_cancel, new LogBookCancelListener(this))
				.show();
		});
	}

	/** An intent for a screen started from here, with "na" (no ads, full options). */
	Intent screenIntent(Class<?> screen) {
		return new Intent(this, screen).putExtra("na", app.isVariant());
	}

	public void btnHelp(View v) {
		startActivity(screenIntent(ActHelp.class));
	}

	public void btnMoreApps(View v) {
		startActivity(screenIntent(ActMoreapps.class));
	}

	public void btnProfiles(View v) {
		startActivityForResult(screenIntent(ActProfiles.class), REQ_PROFILES);
	}

	/** The settings hand back the serialised profile, so they need one, as the continue button does (dialog 4). */
	public void btnSettings(View v) {
		if (!app.isActive()) {
			showDialog(4);
		} else {
			startActivityForResult(screenIntent(ActSettingsMenu.class), REQ_SETTINGS);
		}
	}

	/**
	 * Loads the stored profile (-1: the last used one) into the app and shows its name. A restore from a
	 * backup replaces the preferences file, so it is read again (MODE_MULTI_PROCESS).
	 */
	void loadProfile(int id) {
		SharedPreferences sp = getSharedPreferences(BattleConstants.shortSetKey, MODE_MULTI_PROCESS);
		PlayerProfile p = new PlayerProfile();
		if (p.load(sp, id < 0 ? sp.getInt("LastProfileNr", -1) : id)) {
			app.setProfile(p);
		}
		((TextView) findViewById(R.id.LB_profileName)).setText(app.isActive() ? app.getProfile().name : "");
		reloadTable();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_PROFILES) {
			// The profiles screen ends without a result only after a restore from a backup.
			loadProfile(resultCode == RESULT_OK ? data.getIntExtra("ProfileToUse", -1) : -1);
		} else if (requestCode == REQ_SETTINGS && resultCode == RESULT_OK) {
			app.getProfile().deserialize(data.getStringExtra("pf"));
			int changes = data.getIntExtra("setChg", 0);
			if ((changes & 2) != 0) view("market://details?id=" + TheApplication.variantPackage);
			if ((changes & 4) != 0) startView(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
					.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)));
			if ((changes & 8) != 0) view("market://details?id=" + getPackageName());
			if ((changes & 16) != 0) view("market://search?q=pname:" + getPackageName());
		} else if (resultCode != RESULT_OK) {
			return;
		} else if (requestCode == REQ_SETUP && data != null && data.getStringExtra("BoardDump") != null) {
			startActivityForResult(screenIntent(ActBattleBoard.class)
					.putExtra("BoardDump", data.getStringExtra("BoardDump")), REQ_BATTLE);
		} else if (requestCode == REQ_BATTLE && app.getStats().mergeCount > 0) {
			app.saveProfile(app.getProfile());
			// built anew for each game's results; a promotion is shown first, its button opens them
			removeDialog(3);
			removeDialog(5);
			showDialog(app.getStats().rankIndex > 0 ? 3 : 5);
			uiHandler.post(new BookRefreshTask(this));
		}
	}

	private void view(String uri) {
		startView(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	private void startView(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(logTag, "Nothing handles " + intent + ": " + e);
		}
	}

	public void btnWifiDuel(View v) {
		startActivity(screenIntent(ActNetworkSetup.class).putExtra("duelover", 1));
	}

	public void btnBtDuel(View v) {
		startActivity(screenIntent(ActNetworkSetup.class).putExtra("duelover", 2));
	}

	void showBuyUi() {
		startActivity(screenIntent(ActDemoReminder.class));
	}

	void showIdurReminder() {
		startActivity(screenIntent(ActIdurReminder.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHandler.post(new LogBookRefreshRunnable(this));
	}

	@Override
	protected void onDestroy() {
		if (current == this) current = null;
		super.onDestroy();
	}

	/** A game needs a profile to keep its result, as the continue button does (dialog 4). */
	public void btnNewGame(View v) {
		if (!app.isActive()) {
			showDialog(4);
		} else {
			startNewGame();
		}
	}

	/** A new game against the computer: the fleet is set up first. */
	void startNewGame() {
		startActivityForResult(screenIntent(ActSetupBoard.class), REQ_SETUP);
	}

	/** No battle is pending: a new game begins. */
	void checkPendingGame() {
		startNewGame();
	}

	/** Resumes the pending battle: without "BoardDump" the battle loads its save file. */
	void startBattleBoard() {
		startActivityForResult(screenIntent(ActBattleBoard.class), REQ_BATTLE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			return new AlertDialog.Builder(this).setMessage(R.string.lbk_pending)
				.setPositiveButton(R.string.lbk_resume, new LogBookConfirmListener(this))
				.setNegativeButton(R.string.lbk_newGame, new LogBookDialogListener(this)).create();
		case 3:
			dialog = GameResults.createRankUpgradeDialog(this, getLayoutInflater(), new RankUpgradeDialogListener(this));
			dialog.create(); // filled before it shows
			return dialog;
		case 4:
			return new AlertDialog.Builder(this).setMessage(R.string.lbk_noProfile)
				.setPositiveButton(R.string.accept, new PostRefreshListener(this)).create();
		case 5:
			dialog = GameResults.createResultsDialog(this, getLayoutInflater(), new RefreshDialogListener(this));
			dialog.create();
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 3) {
			app.getStats().fillRankUpgradeDialog(this, dialog);
		} else if (id == 5) {
			app.getStats().fillResultsDialog(dialog);
			app.getStats().reset();
		}
	}

	static void refreshBook() {
		if (current != null) current.refreshLogBook();
	}

	static void refreshLogBook(ActLogBook book) {
		book.refreshLogBook();
	}

	void refreshLogBook() {
		reloadTable();
	}

	void reloadLogBook() {
		uiHandler.post(new LogBookReloadTask(this));
	}

	/** The current profile's record, as the profile and its stats hold it. */
	void reloadTable() {
		PlayerProfile p = app.getProfile();
		TableLayout table = (TableLayout) findViewById(R.id.LB_table);
		table.removeAllViews();
		if (!app.isActive()) return;
		((TextView) findViewById(R.id.LB_profileName)).setText(p.name);
		addRow(table, R.string.lbk_rank, getString(R.string.rank_0 + p.rank));
		addRow(table, R.string.lbk_games, String.valueOf(p.gamesPlayed));
		addRow(table, R.string.lbk_won, String.valueOf(p.wonCount));
		addRow(table, R.string.lbk_points, String.valueOf(p.points));
		addRow(table, R.string.lbk_lucky, String.valueOf(p.luckyCount));
		addRow(table, R.string.lbk_seer, String.valueOf(p.seerCount));
		addRow(table, R.string.lbk_destroyer, String.valueOf(p.destroyerCount));
		addRow(table, R.string.lbk_sharpshooter, String.valueOf(p.accuracyCount));
	}

	private void addRow(TableLayout table, int label, String value) {
		TableRow row = new TableRow(this);
		TextView name = new TextView(this);
		name.setText(label);
		TextView text = new TextView(this);
		text.setText(value);
		text.setPadding(16, 0, 0, 0);
		row.addView(name);
		row.addView(text);
		table.addView(row);
	}
}
