/*
 * Unlike the asset-based screens, this activity loads a remote page and does not finish itself
 * when paused.
 */
package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the more-apps wall in a web view.
 */
public class ActMoreapps extends Activity {
	static final String logTag = ActMoreapps.class.getSimpleName();

	WebView		webView	  = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		webView = new WebView(this);
		// JavaScript is switched on before the load, so scripts on the loaded page run.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("http://ad.leadboltads.net/show_app_wall?section_id=YOUR_SECTION_ID");
		setContentView(webView);

	}

}
