/*
 * Runs on a background executor to open the offer wall. If no advertising id is loaded yet, it
 * fetches the switch state and the advertising id here, off the UI thread. It then posts
 * RewardLaunchTask to the main looper, which starts the reward activity.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Runnable wrapper for opening offer wall task
 * 
 */
final class OpenOfferWallTask implements Runnable {
	
	final Activity activity;
	final Bundle extras;
	
	OpenOfferWallTask(AppDriver sdk, Activity activity, Bundle extras) {
		this.activity = activity;
		this.extras = extras;
	}

	public final void run() {
		try {
			Log.i("appdriver-log", "AppDriver SDK open OfferWall start");
			SystemSettings settings = SystemSettings.getInstance(activity);
			// A null id means these network-bound loads have not completed yet, so they run before
			// launching.
			if (settings.getAdvertisingId() == null) {
				settings.fetchSuperSwitch();
				settings.loadAdvertisingId();
			}
			// ui related task should be performed in UI thread
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new RewardLaunchTask(this, settings));
		} catch (ApiException e) {
			Log.e("appdriver-log", "AppDriver SDK reward failed!", e);
		} catch (Throwable t) {
			Log.e("appdriver-log", "AppDriver SDK internal error", t);
		}
	}

}
