/*
 * Handles a license check result for the log book. Success records the license type once and shows
 * the new game UI. Failure builds an error text that includes the checker's error code and reports
 * it. Both callbacks do nothing while the activity is finishing.
 */
package com.dalleno.CosmicPatrol;

import android.content.SharedPreferences;
import android.util.Log;

final class ZirconiaLicenseListener implements com.samsung.zirconia.b {

    final ActLogBook logBook;

    ZirconiaLicenseListener(ActLogBook outer) {
        logBook = outer;
    }


    @Override
    public void a() {
        Log.d(ActLogBook.logTag, "Zirconia: good");
        if (logBook.isFinishing()) return;
        if (logBook.licenseType == ActLogBook.licenseUnchecked) {
            SharedPreferences.Editor editor = logBook.prefs.edit();
            editor.putInt(ActLogBook.licenseTypeKey, ActLogBook.licenseZirconia);
            editor.commit();
        }
        logBook.showNewGameUi();
    }

    @Override
    public void b() {
        if (logBook.isFinishing()) return;

        int errCode = logBook.zirconiaChecker.b();
        // The text is the not-licensed message, a newline, then "Error code: " followed by the
        // number.
        logBook.errorDetail = logBook.appContext.getString(R.string.ErrLiz_NotLicensed) 
                + "\nError code: " + errCode;
        Log.e(ActLogBook.logTag, "License error: " + errCode);
        logBook.onLicenseFailed();
    }
}
