// Stand-in for the GlossomAds (Sugar) video ad SDK (com.glossomads.GlossomAds), which no registry serves.
// Each configured zone becomes available just after configure, on the UI thread, and serves reward and interstitial
// videos alike. A show plays at once, on the UI thread: started, finished complete, closed, and for a reward video
// the reward (the zone's name, 1).
package com.glossomads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.glossomads.Listener.GlossomAdsAdAvailabilityListener;
import com.glossomads.Listener.GlossomAdsAdListener;
import com.glossomads.Listener.GlossomAdsAdRewardListener;
import com.glossomads.Model.GlossomAdsAdReward;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class GlossomAds {
	private static final List<GlossomAdsAdAvailabilityListener> availabilityListeners_ = new CopyOnWriteArrayList<GlossomAdsAdAvailabilityListener>();
	private static final Set<String> available_ = new HashSet<String>();
	private static final List<String> testDevices_ = new ArrayList<String>();
	private static GlossomAdsAdRewardListener rewardListener_;
	private static String customId_ = "";

	public static void configure(Activity activity, String clientOptions, String appId, String[] zoneIds) {
		final List<String> zones = Arrays.asList(zoneIds);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (String zone : zones) {
					if (available_.add(zone)) {
						for (GlossomAdsAdAvailabilityListener listener : availabilityListeners_) {
							listener.onGlossomAdsAdAvailabilityChange(zone, true);
						}
					}
				}
			}
		});
	}

	public static void configureForUnityPlugin(Activity activity, String clientOptions, String appId, String[] zoneIds) {
		configure(activity, clientOptions, appId, zoneIds);
	}

	public static void setCustomID(String customId) {
		customId_ = customId;
	}

	public static String getCustomID() {
		return customId_;
	}

	public static void addTestDevice(String uuid) {
		testDevices_.add(uuid);
	}

	/** the devices that get test ads */
	public static List<String> testDevices() {
		return testDevices_;
	}

	public static void onPause() {
	}

	public static void onResume() {
	}

	public static void addAdAvailabilityListener(GlossomAdsAdAvailabilityListener listener) {
		availabilityListeners_.add(listener);
	}

	public static void removeAdAvailabilityListener(GlossomAdsAdAvailabilityListener listener) {
		availabilityListeners_.remove(listener);
	}

	public static void setSugarAdRewardListener(GlossomAdsAdRewardListener listener) {
		rewardListener_ = listener;
	}

	public static boolean isReady(String zoneId) {
		return available_.contains(zoneId);
	}

	public static boolean isReadyForReward(String zoneId) {
		return isReady(zoneId);
	}

	public static boolean isReadyForInterstitial(String zoneId) {
		return isReady(zoneId);
	}

	public static boolean showRewardVideo(String zoneId, GlossomAdsAdListener listener) {
		return play(zoneId, listener, true);
	}

	public static boolean showVideo(String zoneId, GlossomAdsAdListener listener) {
		return play(zoneId, listener, false);
	}

	/** forgets the zones and listeners, as a fresh start of the app would */
	public static void reset() {
		availabilityListeners_.clear();
		available_.clear();
		testDevices_.clear();
		rewardListener_ = null;
		customId_ = "";
	}

	private static boolean play(final String zoneId, final GlossomAdsAdListener listener, final boolean reward) {
		if (!isReady(zoneId)) {
			return false;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onGlossomAdsVideoStart(zoneId);
				listener.onGlossomAdsVideoFinish(zoneId, true);
				listener.onGlossomAdsVideoClose(zoneId);
				if (reward && rewardListener_ != null) {
					rewardListener_.onGlossomAdsAdReward(new GlossomAdsAdReward(true, zoneId, 1));
				}
			}
		});
		return true;
	}
}
