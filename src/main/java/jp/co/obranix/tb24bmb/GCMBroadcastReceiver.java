/*
 * Redirects each incoming push Intent to GCMIntentService and keeps the device awake until the
 * service reports back through completeWakefulIntent. Each delivery gets a fresh id, stored both
 * in the Intent extra and as the key of a static lock table that both methods share under the same
 * monitor.
 */
package jp.co.obranix.tb24bmb;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * GCM only
 * プッシュ通知を受け取り、ウェイクロックを保持したまま GCMIntentService を起動する
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	private static final String EXTRA_WAKE_LOCK_ID = "jp.co.obranix.tb24bmb.wakelockid";
	private static final SparseArray<PowerManager.WakeLock> wakeLocks_ = new SparseArray<PowerManager.WakeLock>();
	private static int nextId_ = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		// GCMIntentService に渡す
		intent.setComponent(new ComponentName(context.getPackageName(), GCMIntentService.class.getName()));
		synchronized (wakeLocks_) {
			int id = nextId_++;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			// If the service cannot be started, no lock is taken and the id stays unused.
			if (context.startService(intent) == null) {
				return;
			}
			// サービスが completeWakefulIntent を呼ぶまでロックを保持する
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GCMBroadcastReceiver");
			wakelock.setReferenceCounted(false);
			// The 60-second timeout ends the lock even if completeWakefulIntent never comes; being
			// not reference-counted, one release ends it.
			wakelock.acquire(60 * 1000);
			wakeLocks_.put(id, wakelock);
		}
	}

	// GCMIntentService の処理が終わったらロックを解除する
	public static void completeWakefulIntent(Intent intent) {
		// An Intent without the extra reads id 0, which is never issued because ids start at 1, so
		// nothing is released.
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		synchronized (wakeLocks_) {
			PowerManager.WakeLock wakelock = wakeLocks_.get(id);
			if (wakelock != null) {
				wakelock.release();
				wakeLocks_.remove(id);
			}
		}
	}
}
