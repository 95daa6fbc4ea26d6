// Stand-in for AdColony's ad (com.jirbo.adcolony.AdColonyAd), which no registry serves.
// Ready when its zone is available; a show plays at once, on the UI thread: started, finished (shown), and for a V4VC
// zone the reward (the zone's name, 1) to the V4VC listeners.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyAd {
	private final String zoneId_;
	private boolean shown_;
	AdColonyAdListener listener_;

	AdColonyAd(String zoneId) {
		zoneId_ = zoneId;
	}

	public String getZoneID() {
		return zoneId_;
	}

	public boolean shown() {
		return shown_;
	}

	public boolean isReady() {
		return AdColony.available_.contains(zoneId_);
	}

	void play() {
		if (!isReady()) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener_ != null) {
					listener_.onAdColonyAdStarted(AdColonyAd.this);
				}
				shown_ = true;
				if (listener_ != null) {
					listener_.onAdColonyAdAttemptFinished(AdColonyAd.this);
				}
				if (AdColony.isZoneV4VC(zoneId_)) {
					for (AdColonyV4VCListener listener : AdColony.v4vcListeners_) {
						listener.onAdColonyV4VCReward(new AdColonyV4VCReward(true, zoneId_, 1));
					}
				}
			}
		});
	}
}
