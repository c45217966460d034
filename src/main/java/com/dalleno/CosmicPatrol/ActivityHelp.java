/*
 * Shows a bundled help page: a WebView built in code loads the asset file named by the
 * helpFileName string resource and becomes the content view.
 */
package com.dalleno.CosmicPatrol;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ActivityHelp extends Activity
{
	private WebView webView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		webView = new WebView(this);
		
		String helpFileName = getResources().getString(R.string.helpFileName);
		
		webView.loadUrl("file:///android_asset/" + helpFileName);
		setContentView(webView);
	}
}
