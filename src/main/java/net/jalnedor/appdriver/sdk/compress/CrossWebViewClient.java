package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A {@link WebViewClient} that handles the SDK's custom url schemes and tracking resources
 * 
 */
public class CrossWebViewClient extends WebViewClient {

	/**
	 * Created on the first successful tracked launch and reused for later ones.
	 */
	private ExecutorService executor = null;
	protected Activity activity;
	/**
	 * Null when the one-argument constructor is used; track.gif resources are then ignored.
	 */
	protected Bundle extras;

	/**
	 * Constructs a new client
	 * 
	 * @param activity the activity which contains a web view to load the ads
	 */
	public CrossWebViewClient(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Constructs a new client
	 * 
	 * @param activity the activity which contains a web view to load the ads
	 * @param extras the extra parameters used in the ad request
	 */
	public CrossWebViewClient(Activity activity, Bundle extras) {
		this.activity = activity;
		this.extras = extras;
	}

	/**
	 * Open the uri with a view intent, which may wake up an application according to the uri string
	 * 
	 * @param uri the uri to load
	 * @throws ActivityNotFoundException if the uri is not valid
	 */
	private void openUrl(String uri) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		activity.startActivity(intent);
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
		// Catches everything, so a bad tracking url is only logged and never disturbs the page
		// load.
		try {
			boolean result = false;
			
			// "track.gif" may appear anywhere in the url, not just in the path.
			if (extras != null && url.indexOf("track.gif") != -1) {
				Uri uri = Uri.parse(url);
				String campaign_id = uri.getQueryParameter("campaign_id");
				String pkg = uri.getQueryParameter("package");
				String uriString = uri.getQueryParameter("uri");

				// A campaign_id is required. A package takes precedence over a uri, and only one
				// launch is tried.
				if (campaign_id != null && !"".equals(campaign_id)) {
					if (pkg != null && !"".equals(pkg)) {
						result = DebugLog.launchPackage(activity, pkg);
					} else if (uriString != null && !"".equals(uriString)) {
						result = DebugLog.launchUri(activity, uriString);
					}
					// Tracking is sent only when the launch succeeded.
					if(result) {
						// A non-numeric campaign_id throws NumberFormatException here and is
						// logged by the catch below, so nothing is tracked.
						extras.putInt("campaign_id", Integer.parseInt(campaign_id));
						if (executor == null) {
							executor = Executors.newCachedThreadPool();
						}
						// The task reads this client's extras when it runs, so campaign_id has to
						// be put before this call.
						executor.execute(new SchemeTrackingTask(this));
					}
				}
			}
		} catch (Throwable t) {
			Log.e("appdriver-log", "SDK internal error", t);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		DebugLog.log("override url:" + url);
		// A null url falls through to false.
		if (url != null) {
			Uri uri = Uri.parse(url);
			String handler = uri.getQueryParameter("handler");
		
			// Only an exact match finishes the activity.
			if (url.equals("command://exit")) {
				 activity.finish();
				 return true;
			}
			else if (url.startsWith("appdriver://")) {
				openUrl(url.replace("appdriver://", "http://"));
				return true;
			}
			else if (url.startsWith("appdrivers://")) {
				openUrl(url.replace("appdrivers://", "https://"));
				return true;
			}
			else {
				// The handler parameter is looked at only for urls without the SDK schemes.
				if (handler != null) {
					if (handler.equals("internal:detect_uri")) {
						openUrl(url);
						return true;
					}
				}
			}
		}

		// false lets the WebView load the url itself.
		return false;
	}
}
