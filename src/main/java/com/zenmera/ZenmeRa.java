/*
 * Static public entry point that forwards every call to the PremiumAdsManager singleton, so all
 * callers share one configuration, listener set and ad-showing flag. The expected order is
 * setCustomID, then configure once with a combined 'sugarPart-adColonyPart' app id and zone list,
 * then listeners, readiness checks and show calls. setCustomID after configure, and show calls
 * before it, are logged and ignored by the manager.
 */
package com.zenmera;

import android.app.Activity;

import com.zenmera.Listener.AdAvailableListener;
import com.zenmera.Listener.AdListener;
import com.zenmera.Listener.AdRewardListener;
import com.zenmera.Model.ClientOptions;

import java.util.List;

public class ZenmeRa {
	public static void configure(Activity activity, ClientOptions options, String appId, List zoneIds) {
		PremiumAdsManager.getInstance().configureSdks(activity, options, appId, zoneIds, false);
	}

	/**
	 * Identical to configure except that GlossomAds is set up through its Unity plugin entry
	 * point.
	 */
	public static void configureForUnityPlugin(Activity activity, ClientOptions options, String appId, List zoneIds) {
		PremiumAdsManager.getInstance().configureSdks(activity, options, appId, zoneIds, true);
	}

	public static void setCustomID(String customId) {
		PremiumAdsManager.getInstance().setCustomId(customId);
	}

	public static String getCustomID() {
		return PremiumAdsManager.getInstance().getCustomId();
	}

	public static void addAdAvailabilityListener(AdAvailableListener listener) {
		PremiumAdsManager.getInstance().addAdAvailabilityListener(listener);
	}

	public static void removeAdAvailabilityListener(AdAvailableListener listener) {
		PremiumAdsManager.getInstance().removeAdAvailabilityListener(listener);
	}

	public static void onPause() {
		PremiumAdsManager.getInstance().onPause();
	}

	public static void onResume() {
		PremiumAdsManager.getInstance().onResume();
	}

	public static boolean isReady(String zoneId) {
		return PremiumAdsManager.getInstance().isReady(zoneId);
	}

	/**
	 * Passing null detaches the GlossomAds reward listener.
	 */
	public static void setRewardListener(AdRewardListener listener) {
		PremiumAdsManager.getInstance().setRewardListener(listener);
	}

	public static void showRewardVideo(String zoneId, AdListener listener) {
		PremiumAdsManager.getInstance().showRewardVideo(zoneId, listener);
	}

	public static void showInterstitialVideo(String zoneId, AdListener listener) {
		PremiumAdsManager.getInstance().showInterstitialVideo(zoneId, listener);
	}

	/**
	 * Builds the per-network options object that configure passes to each SDK.
	 */
	public static ClientOptions getClientOptions(String adColonyClientOptions, String sugarClientOptions) {
		return PremiumAdsManager.getInstance().createClientOptions(adColonyClientOptions, sugarClientOptions);
	}

	public static void addTestDevice(String uuid) {
		PremiumAdsManager.addTestDevice(uuid);
	}
}
