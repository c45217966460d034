/*
 * Shows a bundled HTML page, whose asset name comes from a string resource, in a WebView. The
 * screen finishes itself on any pause it did not start.
 */
package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ActIdurReminder extends Activity {
	static final String logTag = ActIdurReminder.class.getSimpleName();

	WebView		webView	  = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		String fn = getResources().getString(R.string.idurFileName);
		webView.loadUrl("file:///android_asset/" + fn);
		setContentView(webView);

	}

	@Override
	protected void onPause() {
		if (!isFinishing()) {
			finish();
		}
		super.onPause();
	}

}
