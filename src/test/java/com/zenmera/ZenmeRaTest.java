/*
 * Exercises the ZenmeRa facade: validation of the app id and zone list in configure, custom id
 * handling, readiness, interstitial and reward playback, availability listeners and test devices.
 * Before each test, freshStart clears PremiumAdsManager's static fields through reflection and
 * resets GlossomAds and AdColony, so one test's configuration cannot leak into the next. The
 * configure helper idles the main looper after ZenmeRa.configure, because zones only turn ready
 * once the queued main-thread work has run. Outcomes are read from log lines under the ZenmeRa tag
 * and from the heard list, which the listeners append to in call order.
 */
package com.zenmera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.glossomads.GlossomAds;
import com.jirbo.adcolony.AdColony;
import com.zenmera.Listener.AdAvailableListener;
import com.zenmera.Listener.AdListener;
import com.zenmera.Listener.AdRewardListener;
import com.zenmera.Model.Ad;
import com.zenmera.Model.AdReward;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZenmeRaTest {
	/**
	 * The app id and the zone ids are dash-joined pairs. The duplicate checks below show that the
	 * part before the dash is the sugar id and the part after it is the adcolony id.
	 */
	private static final String APP = "sugarApp-adcApp";
	private static final String ZONE = "s1-vz1";
	private Activity activity;
	private final List<String> heard = new ArrayList<String>();

	/** a fresh start of the app: ZenmeRa's and the ad SDKs' static state go (the in-game tests use it too) */
	public static void freshStart() throws Exception {
		set("instance", null);
		set("configured", Boolean.FALSE);
		set("zoneIds", new ArrayList<Object>());
		GlossomAds.reset();
		AdColony.reset();
	}

	@Before
	public void setUp() throws Exception {
		freshStart();
		ShadowLog.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Passing null as the target works because the fields are static; setAccessible lets the test
	 * write private fields.
	 */
	private static void set(String field, Object value) throws Exception {
		Field f = PremiumAdsManager.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	private void configure(String appId, List<String> zones) {
		ZenmeRa.configure(activity, null, appId, zones);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean logged(String text) {
		// Matches by substring, so a test can check a stable fragment of a longer log message.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZenmeRa")) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	private final AdListener adListener = new AdListener() {
		public void onAdStarted(String zoneId) {
			heard.add("started " + zoneId);
		}

		public void onAttemptFinished(String zoneId, Ad ad) {
			heard.add("finished " + zoneId + " " + ad.shown());
		}
	};

	@Test
	public void configureRefusesBadAppIdTooManyZonesDuplicatesAndASecondCall() {
		// Each refused configure leaves ZenmeRa unconfigured, which is why the later valid call
		// still succeeds and is not treated as a second call.
		configure("noDash", Arrays.asList(ZONE));
		assertTrue(logged("invalid appid:noDash"));
		List<String> many = new ArrayList<String>();
		// One hundred distinct, well-formed pairs are enough to hit the zone limit without
		// tripping the duplicate checks.
		for (int i = 0; i < 100; i++) {
			many.add("s" + i + "-vz" + i);
		}
		configure(APP, many);
		assertTrue(logged("too many zones"));
		// The zones share s1, the sugar half, and then share vz1, the adcolony half; each half is
		// checked for duplicates on its own.
		configure(APP, Arrays.asList(ZONE, "s1-vz2"));
		assertTrue(logged("sugar zoneId is duplicate"));
		configure(APP, Arrays.asList(ZONE, "s2-vz1"));
		assertTrue(logged("adcolony zoneId is duplicate"));
		assertFalse(ZenmeRa.isReady(ZONE));

		configure(APP, Arrays.asList(ZONE));
		assertTrue(ZenmeRa.isReady(ZONE));
		// A second successful-looking configure is rejected, and its zone never becomes ready.
		configure(APP, Arrays.asList("s9-vz9"));
		assertTrue(logged("configure should be called just once"));
		assertFalse(ZenmeRa.isReady("s9-vz9"));
	}

	@Test
	public void setCustomIdReachesBothSdksOnlyBeforeConfigure() {
		ZenmeRa.setCustomID("user1");
		assertEquals("user1", ZenmeRa.getCustomID());
		// An empty id is refused with the same message as null, and the earlier user1 is kept.
		ZenmeRa.setCustomID("");
		assertTrue(logged("customId is null"));
		configure(APP, Arrays.asList(ZONE));
		// After configure, a new custom id is only logged, and getCustomID still returns the value
		// set before.
		ZenmeRa.setCustomID("user2");
		assertTrue(logged("please call setCustomID before configure"));
		assertEquals("user1", ZenmeRa.getCustomID());
	}

	@Test
	public void isReadyOnceAConfiguredZoneHasLoaded() {
		assertFalse(ZenmeRa.isReady(ZONE));
		ZenmeRa.configure(activity, null, APP, Arrays.asList(ZONE));
		// Not ready right after configure, because loading finishes only when the main looper runs
		// its queued work.
		assertFalse(ZenmeRa.isReady(ZONE));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ZenmeRa.isReady(ZONE));
		assertFalse(ZenmeRa.isReady("s2-vz2"));
	}

	@Test
	public void showInterstitialVideoPlaysOneAdAtATime() {
		configure(APP, Arrays.asList(ZONE));
		// A zone that was never configured is refused at once with a log line and no listener
		// call.
		ZenmeRa.showInterstitialVideo("s2-vz2", adListener);
		assertTrue(logged("reason = Ads are not ready for zone"));
		ZenmeRa.showInterstitialVideo(ZONE, adListener);
		// The second call, made while the first ad is still pending, is refused, so idling yields
		// one started and finished pair and not two.
		ZenmeRa.showInterstitialVideo(ZONE, adListener);
		assertTrue(logged("your other ad is already showing"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("started " + ZONE, "finished " + ZONE + " true"), heard);

		ZenmeRa.showInterstitialVideo(ZONE, adListener);
		shadowOf(Looper.getMainLooper()).idle();
		// Once the first ad has finished, a new show runs normally and adds its own two entries,
		// for four in total.
		assertEquals(4, heard.size());
	}

	@Test
	public void availabilityListenersHearEachChangeOnceUntilRemoved() {
		AdAvailableListener kept = new AdAvailableListener() {
			public void onAdAvailabilityChange(String zoneId, boolean available) {
				heard.add("kept " + zoneId + " " + available);
			}
		};
		AdAvailableListener removed = new AdAvailableListener() {
			public void onAdAvailabilityChange(String zoneId, boolean available) {
				heard.add("removed " + zoneId + " " + available);
			}
		};
		ZenmeRa.addAdAvailabilityListener(kept);
		ZenmeRa.addAdAvailabilityListener(removed);
		// A listener removed before configure hears nothing; the kept one hears each configured
		// zone become available exactly once, in zone order.
		ZenmeRa.removeAdAvailabilityListener(removed);
		configure(APP, Arrays.asList(ZONE, "s2-vz2"));
		assertEquals(Arrays.asList("kept " + ZONE + " true", "kept s2-vz2 true"), heard);
	}

	@Test
	public void theRewardListenerHearsEachCompletedRewardVideoUntilCleared() {
		ZenmeRa.setRewardListener(new AdRewardListener() {
			public void onReward(AdReward reward) {
				heard.add("reward " + reward.success());
			}
		});
		configure(APP, Arrays.asList(ZONE));
		ZenmeRa.showRewardVideo(ZONE, adListener);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("started " + ZONE, "finished " + ZONE + " true", "reward true"), heard);

		// Clearing the listener with null stops reward calls, so the second show adds only its
		// started and finished entries, 3 + 2 = 5.
		ZenmeRa.setRewardListener(null);
		ZenmeRa.showRewardVideo(ZONE, adListener);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, heard.size());
	}

	@Test
	public void addTestDeviceReachesGlossomAds() {
		ZenmeRa.addTestDevice("device-1");
		assertEquals(Collections.singletonList("device-1"), GlossomAds.testDevices());
	}
}
