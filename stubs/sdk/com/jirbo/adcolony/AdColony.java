// Stand-in for the AdColony video ad SDK (com.jirbo.adcolony.AdColony), which no registry serves.
// Each configured zone becomes available just after configure, on the UI thread. A zone is V4VC (rewarded) when it is
// in v4vcZones, the AdColony dashboard's setting, which a test may fill. A show plays at once (see aa).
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

	static final List<ab> availabilityListeners_ = new CopyOnWriteArrayList<ab>();
	static final List<ay> v4vcListeners_ = new CopyOnWriteArrayList<ay>();
	static final Set<String> available_ = new HashSet<String>();
	private static String customId_ = "";

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		final List<String> zones = Arrays.asList(zoneIds);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (String zone : zones) {
					if (available_.add(zone)) {
						for (ab listener : availabilityListeners_) {
							listener.a(true, zone);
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

	public static void addAdAvailabilityListener(ab listener) {
		availabilityListeners_.add(listener);
	}

	public static void removeAdAvailabilityListener(ab listener) {
		availabilityListeners_.remove(listener);
	}

	public static void addV4VCListener(ay listener) {
		v4vcListeners_.add(listener);
	}

	public static void removeV4VCListener(ay listener) {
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
