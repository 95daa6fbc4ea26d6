/*
 * Runs on the main thread after OpenOfferWallTask posts it. It starts ADARewardActivity with the
 * parent task's extras only when the switch state loaded by the settings is enabled. The result
 * then returns to the host activity under REWARD_ACTIVITY_REQUEST_CODE.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Intent;
import android.util.Log;

import net.jalnedor.appdriver.sdk.ADARewardActivity;
import net.jalnedor.appdriver.sdk.ADAService;

/**
 * Starts the reward activity on the UI thread
 * 
 */
final class RewardLaunchTask implements Runnable {
	
	private OpenOfferWallTask parentTask;
	private SystemSettings settings;
	
	RewardLaunchTask(OpenOfferWallTask parentTask, SystemSettings settings) {
		this.parentTask = parentTask;
		this.settings = settings;
	}

	public final void run() {
		// Checked here because the fetch in the parent task may have turned the switch off.
		if (settings.isSuperSwitchEnabled()) {
			Intent intent = new Intent(parentTask.activity, ADARewardActivity.class);
			intent.putExtras(parentTask.extras);
			parentTask.activity.startActivityForResult(intent, ADAService.REWARD_ACTIVITY_REQUEST_CODE);
			Log.i("appdriver-log", "AppDriver SDK reward end");
		} else {
			Log.i("appdriver-log", "AppDriver SDK reward canceled as server unavailable");
		}
	}
	
}
