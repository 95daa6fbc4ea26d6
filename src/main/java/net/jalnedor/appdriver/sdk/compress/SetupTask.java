/*
 * Background part of SDK setup. It fetches the switch state and loads the advertising id, then
 * stops unless the mode differs from MODE_REWORD. Otherwise it saves referral query parameters
 * from the launching intent's data URI into PreferenceStore. It then queues achieve requests
 * chosen by the mode bits and runs them on their own single-thread executor.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.jalnedor.appdriver.sdk.ADAService;

/**
 * Runnable wrapper for setup task
 * 
 */
final class SetupTask implements Runnable {
	
	private AppDriver sdk;
	private Context context;
	private Activity activity;

	/**
	 * Initialize a setup task with given sdk, context and activity
	 * 
	 * @param sdk the sdk instance which this setup task belongs to
	 * @param context the streaming context
	 * @param activity the activity the ads should render on
	 */
	SetupTask(AppDriver sdk, Context context, Activity activity) {
		this.sdk = sdk;
		this.context = context;
		this.activity = activity;
	}
	
	public final void run() {
		Log.i("appdriver-log", "AppDriver SDK setup start");

		try {
			SystemSettings.getInstance(context).fetchSuperSwitch();
			SystemSettings.getInstance(context).loadAdvertisingId();
			// This is an equality test, so a mode combining MODE_REWORD with other bits still
			// takes this branch. The "setup end" log appears only inside it.
			if (SystemSettings.getInstance(context).getMode() != ADAService.MODE_REWORD) {
				// store the referral parameters of the launching intent
				Intent intent = activity.getIntent();
				Uri uri = intent.getData();
				if (uri != null) {
					PreferenceStore store = new PreferenceStore(activity);
					// The "click_id" and "advertisement" values stored here are what
					// requestMultiAchieve later requires. A parameter absent from the URI is
					// stored as null.
					store.putString("click_id", uri.getQueryParameter("click_id"));
					store.putString("identifier", uri.getQueryParameter("cookie_identifier"));
					store.putString("user", uri.getQueryParameter("user"));
					store.putString("advertisement", uri.getQueryParameter("advertisement"));
				}

				ContextRef contextRef = new ContextRef(context);
				Context ctx = (Context) contextRef.contextRef.get();
				// ctx is null if the context has already been garbage collected, and then no
				// requests are sent.
				if (ctx != null) {
					RequestQueueRunner runner = contextRef.buildFetcher(ctx);
					int mode = SystemSettings.getInstance(ctx).getMode();
					// Example: a mode with both the gyro and promotion bits set queues
					// GyroAchieveRequest first, then AchieveRequest.
					if (mode > 0) {
						if ((mode & ADAService.MODE_GYRO) == ADAService.MODE_GYRO) {
							runner.enqueue(new GyroAchieveRequest());
						}
						if ((mode & ADAService.MODE_PROMOTION) == ADAService.MODE_PROMOTION) {
							runner.enqueue(new AchieveRequest());
						}
						ExecutorService executor = Executors.newSingleThreadExecutor();
						executor.execute(runner);
						// shutdown lets the queued runner finish and then ends the thread. This
						// task does not wait for it.
						executor.shutdown();
					} else {
						Log.w("appdriver-log", "can not execute under indicated mode");
					}
				}

				Log.i("appdriver-log", "AppDriver SDK setup end");
			}
		} catch (ApiException e) {
			Log.e("appdriver-log", "AppDriver SDK setup failed", e);
		} catch (Throwable t) {
			Log.e("appdriver-log", "AppDriver SDK internal error", t);
		}
	}
}
