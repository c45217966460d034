/*
 * Shows a bundled HTML help page, whose asset name comes from a string resource, in a WebView. The
 * screen finishes itself on any pause it did not start.
 */
package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ActHelp extends Activity {
	static final String logTag = ActHelp.class.getSimpleName();

	WebView		webView	  = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		String fn = getResources().getString(R.string.helpFileName);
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
