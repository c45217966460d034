package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logbook);
		app = (TheApplication) getApplication();
		appContext = getApplicationContext();
		prefs = getSharedPreferences(BattleConstants.shortSetKey, MODE_PRIVATE);

		findViewById(R.id.LB_buy).setOnClickListener(new LogBookClickListener(this));
		AdView adView = (AdView) findViewById(R.id.adMob);
		adView.a(new AdBannerListener(findViewById(R.id.LB_banner)));
		if (app.isVariant()) {
			findViewById(R.id.LB_banner).setVisibility(View.GONE);
		} else {
			adView.a(new AdRequest());
		}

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

	void showBuyUi() {
		startActivity(screenIntent(ActDemoReminder.class));
	}

	void showIdurReminder() {
		startActivity(screenIntent(ActIdurReminder.class));
	}
}
