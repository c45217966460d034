/*
 * Receives the outcome of a license check for the log book. On success it records the license type
 * in preferences if none is recorded yet, then shows the new game UI. On a refusal it sets an
 * error text and reports the failure. On an error it maps the code to an error text, reports it,
 * and posts a retry task that reports the license failure on the UI handler.
 */
package com.dalleno.CosmicPatrol;

import android.content.SharedPreferences;
import android.util.Log;

final class PitLicenseListener implements de.androidpit.a.f {

    final ActLogBook logBook;

    PitLicenseListener(ActLogBook outer) {
        logBook = outer;
    }
    
    @Override
    public void a() {
        // The type is written only while it is still unchecked, so a type stored earlier is kept.
        if (logBook.licenseType == ActLogBook.licenseUnchecked) {
            SharedPreferences.Editor editor = logBook.prefs.edit();
            editor.putInt(ActLogBook.licenseTypeKey, ActLogBook.licensePit);
            // commit writes synchronously, and its boolean result is not checked.
            editor.commit();
        }
        
        logBook.showNewGameUi();
    }

    @Override
    public void b() {
        logBook.errorDetail = logBook.appContext.getString(R.string.ErrLiz_NotLicensed);
        logBook.onLicenseFailed();
    }

    @Override
    public void a(de.androidpit.a.a error) {
        // Each known error code selects its own text, and any other code gets the unknown-error
        // text; every branch calls onPitLicenseError.
        if (error == de.androidpit.a.a.ERROR_INVALID_PACKAGE_NAME) {
            logBook.errorDetail = logBook.appContext.getString(R.string.ErrLiz_InvalidPackageName);
            logBook.onPitLicenseError();    
        } else if (error == de.androidpit.a.a.ERROR_NOT_AUTHENTICATED) {
            logBook.errorDetail = logBook.appContext.getString(R.string.ErrLiz_NonMatchingUid);
            logBook.onPitLicenseError();    
        } else if (error == de.androidpit.a.a.ERROR_INVALID_PUBLIC_KEY) {
            logBook.errorDetail = logBook.appContext.getString(R.string.ErrLiz_InvalidPublicKey);
            logBook.onPitLicenseError();    
        } else if (error == de.androidpit.a.a.ERROR_NOT_APP_CENTER_MANAGED) {
            logBook.errorDetail = logBook.appContext.getString(R.string.ErrPitLiz_NotMarketManaged);
            logBook.onPitLicenseError();    
        } else if (error == de.androidpit.a.a.ERROR_NOT_CONNECTED) {
            logBook.errorDetail = logBook.appContext.getString(R.string.ErrPitLiz_NotConnected);
            logBook.onPitLicenseError();
        } else if (error == de.androidpit.a.a.ERROR_SERVER_FAILURE) {
            logBook.errorDetail = logBook.appContext.getString(R.string.ErrPitLiz_ServerFailure);
            logBook.onPitLicenseError();
        } else {
            logBook.errorDetail = logBook.appContext.getString(R.string.ErrLiz_Unknown);
            logBook.onPitLicenseError();
        }
        Log.e(ActLogBook.logTag,
                "Pit License error: " + error + ", msg: " + logBook.errorDetail);
        // Posted after onPitLicenseError for every error code, so onLicenseFailed runs later on
        // the UI handler.
        logBook.uiHandler.post(new PitLicenseRetryTask(this));
    }
}
