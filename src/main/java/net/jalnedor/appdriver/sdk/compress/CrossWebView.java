package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that shows the SDK's ad pages
 * 
 */
public class CrossWebView extends WebView {

	/**
	 * Constructs a web view with JavaScript enabled for the ad pages
	 * 
	 * @param context the context the view is drawn on
	 */
	public CrossWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}
}
