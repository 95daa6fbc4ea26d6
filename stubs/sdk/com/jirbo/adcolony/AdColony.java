// Stand-in for the AdColony video ad SDK (com.jirbo.adcolony.AdColony), which no registry serves.
// Each configured zone becomes available just after configure, on the UI thread. A zone is V4VC (rewarded) when it is
// in v4vcZones, the AdColony dashboard's setting, which a test may fill. A show plays at once (see AdColonyAd).
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdColony {
	/** the zones the AdColony dashboard marks V4VC */
	public static final Set<String> v4vcZones = new HashSet<String>();

	static final List<AdColonyAdAvailabilityListener> availabilityListeners_ = new CopyOnWriteArrayList<AdColonyAdAvailabilityListener>();
	static final List<AdColonyV4VCListener> v4vcListeners_ = new CopyOnWriteArrayList<AdColonyV4VCListener>();
	static final Set<String> available_ = new HashSet<String>();
	private static String customId_ = "";

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		final List<String> zones = Arrays.asList(zoneIds);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (String zone : zones) {
					if (available_.add(zone)) {
						for (AdColonyAdAvailabilityListener listener : availabilityListeners_) {
							listener.onAdColonyAdAvailabilityChange(true, zone);
						}
					}
				}
			}
		});
	}

	public static void setCustomID(String customId) {
		customId_ = customId;
	}

	public static String getCustomID() {
		return customId_;
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		availabilityListeners_.add(listener);
	}

	public static void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		availabilityListeners_.remove(listener);
	}

	public static void addV4VCListener(AdColonyV4VCListener listener) {
		v4vcListeners_.add(listener);
	}

	public static void removeV4VCListener(AdColonyV4VCListener listener) {
		v4vcListeners_.remove(listener);
	}

	public static boolean isZoneV4VC(String zoneId) {
		return v4vcZones.contains(zoneId);
	}

	/** forgets the zones and listeners, as a fresh start of the app would */
	public static void reset() {
		v4vcZones.clear();
		availabilityListeners_.clear();
		v4vcListeners_.clear();
		available_.clear();
		customId_ = "";
	}
}
