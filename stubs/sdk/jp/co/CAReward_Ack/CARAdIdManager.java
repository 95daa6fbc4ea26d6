// Stand-in for the CAReward ad SDK's CARAdIdManager (jp.co.CAReward_Ack), which no registry serves.
// start() reads the device's advertising id and its limit-ad-tracking flag from Settings.Secure
// ("advertising_id", "limit_ad_tracking"), then tells the listener on the main thread.
package jp.co.CAReward_Ack;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import jp.co.cyberagent.adteck.SDK;

public class CARAdIdManager {
	private static CARAdIdManager instance_;
	private final Context context_;
	private SDK.Listener listener_;
	private int status_ = 0;
	private String adId_;
	private boolean limitAdTracking_;

	private CARAdIdManager(Context context) {
		context_ = context;
	}

	public static synchronized CARAdIdManager getInstance(Context context, SDK.Listener listener) {
		if (instance_ == null || instance_.context_ != context) {
			instance_ = new CARAdIdManager(context);
		}
		instance_.listener_ = listener;
		return instance_;
	}

	public void start() {
		adId_ = Settings.Secure.getString(context_.getContentResolver(), "advertising_id");
		limitAdTracking_ = Settings.Secure.getInt(context_.getContentResolver(), "limit_ad_tracking", 0) != 0;
		status_ = (adId_ != null && !adId_.isEmpty()) ? 1 : 2;
		final SDK.Listener listener = listener_;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onSDKReady();
				}
			}
		});
	}

	/** 1: the advertising id is known, 2: it is not, 0: not started */
	public int getStatus() {
		return status_;
	}

	public String getAdId() {
		return adId_;
	}

	public boolean getLimitAdTrackingEnabled() {
		return limitAdTracking_;
	}
}
