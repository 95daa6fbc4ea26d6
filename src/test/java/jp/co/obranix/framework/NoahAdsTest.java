/*
 * Covers how the game drives the Noah SDK: connecting on resume with retries, the banner, the
 * review, the offer and banner-wall intents, the GUID, waiting rewards and reward videos. Tests
 * set Noah's static switches (newOffer, offer, banner, bannerWall, rewardNum) before acting. The
 * SDK calls the game makes are read from Noah.calls(), and the engine callbacks from Journal.
 * freshStart resets both sides before every test so that switches and recorded calls do not carry
 * over.
 */
package jp.co.obranix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenmera.ZenmeRaTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.obranix.host.Game;
import jp.co.obranix.host.Journal;
import jp.synotia.sdk.Noah;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoahAdsTest {
	@Before
	public void freshStart() throws Exception {
		ZenmeRaTest.freshStart();
		Noah.reset();
	}

	private static List<Object> args(String name) {
		// Wraps the args of the latest journal call with that name in a list, so they can be
		// compared with Arrays.asList.
		return Arrays.asList(Journal.last(name).args);
	}

	/** the views the Noah stand-in handed out, by their description, that are now on screen */
	private static View shown(String description) {
		ArrayList<View> found = new ArrayList<View>();
		// Views are matched by content description across the whole window. The first match is
		// returned, or null when none is on screen.
		Game.activity().getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	public void connectOnResumeTellsTheEngineTheNoahStateAndCommits() {
		// newOffer is set before launch so that the first connect already reports a new offer.
		Noah.newOffer = true;
		Game.launch();
		Game.tick(100);
		// Each resume makes one connect followed by one commit.
		assertEquals(Arrays.asList("connect npApp", "commit npOffer"), Noah.calls());
		assertEquals(Noah.getNoahID(), Journal.last("setNoahPassId").args[0]);
		assertEquals(Arrays.asList((Object) 0), args("notifyNoahRewardNum"));
		assertEquals(Arrays.asList((Object) true), args("notifyNewNoahOffer"));
		// The four state flags are reported in this order after the connect.
		assertEquals(Arrays.asList((Object) true, true, false, false), args("notifyNoahState"));
	}

	@Test
	public void aFailedConnectIsRetriedAtMostThreeTimes() {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the connect fails. One first try plus three retries gives four
		// connects, and no pass id reaches the engine.
		shadowOf(network).setActiveNetworkInfo(null);
		Game.launch();
		Game.tick(1000);
		assertEquals(Collections.nCopies(4, "connect npApp"), Noah.calls());
		assertEquals(0, Journal.count("setNoahPassId"));
	}

	@Test
	public void theBannerSitsAtTheBottomCentreUntilHiddenAndNoneIsAnError() {
		Game.launch();
		Game.tick(100);
		GameActivity.showNoahBanner();
		Game.tick(100);
		// The RelativeLayout rules sit on the banner view's grandparent, not on the banner itself.
		RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) ((View) shown("Noah banner").getParent().getParent()).getLayoutParams();
		assertEquals(RelativeLayout.TRUE, place.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertEquals(RelativeLayout.TRUE, place.getRule(RelativeLayout.CENTER_HORIZONTAL));
		GameActivity.hideNoahBanner();
		Game.tick(100);
		assertNull(shown("Noah banner"));
		// Hiding does not call finishNoahPassBannerNDK. Only a show with no banner available
		// reports it, with 3.
		assertEquals(0, Journal.count("finishNoahPassBannerNDK"));

		Noah.banner = false;
		GameActivity.showNoahBanner();
		Game.tick(100);
		assertNull(shown("Noah banner"));
		assertEquals(Arrays.asList((Object) 3), args("finishNoahPassBannerNDK"));
	}

	@Test
	public void theReviewEndsInFinishNoahPassReview() {
		Game.launch();
		Game.tick(100);
		GameActivity.showNoahReview();
		Game.tick(100);
		assertEquals(1, Journal.count("finishNoahPassReviewNDK"));
	}

	@Test
	public void offerAndBannerWallStartTheIntentOnlyWhenOffered() {
		Noah.offer = true;
		GameActivity game = Game.launch();
		Game.tick(100);
		// Both are requested in the same tick. Only the offer starts an intent, and it carries the
		// engine's uid. The banner wall starts nothing while bannerWall is not set.
		GameActivity.showNoahOffer();
		GameActivity.showNoahBannerWall();
		Game.tick(100);
		Intent offer = shadowOf(game).getNextStartedActivity();
		assertEquals(Noah.ACTION_OFFER, offer.getAction());
		assertEquals(Utils.getUIDNDK(), offer.getStringExtra("uid"));
		assertNull(shadowOf(game).getNextStartedActivity());

		// With the switches reversed, only the banner wall starts an intent.
		Noah.offer = false;
		Noah.bannerWall = true;
		GameActivity.showNoahOffer();
		GameActivity.showNoahBannerWall();
		Game.tick(100);
		assertEquals(Noah.ACTION_BANNER_WALL, shadowOf(game).getNextStartedActivity().getAction());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void theGuidIsSetNowAndAgainAfterEachConnect() {
		Game.launch();
		Game.tick(100);
		GameActivity.setNoahGUID("player-7");
		Game.tick(100);
		Game.pause();
		Game.resume();
		Game.tick(100);
		// The expected order: the launch's connect and commit, the guid sent right away, then the
		// resume's connect and commit followed by the guid twice.
		assertEquals(Arrays.asList("connect npApp", "commit npOffer", "guid player-7", "connect npApp", "commit npOffer", "guid player-7", "guid player-7"), Noah.calls());
	}

	@Test
	public void waitingRewardsShowTheRewardViewForThreeSeconds() {
		// rewardNum is set before launch, so the count reaches the engine on the first connect.
		// The reward view is shown then and gone by 3.1 s.
		Noah.rewardNum = 2;
		Game.launch();
		Game.tick(100);
		assertEquals(Arrays.asList((Object) 2), args("notifyNoahRewardNum"));
		assertNotNull(shown("Noah reward"));
		Game.tick(3100);
		assertNull(shown("Noah reward"));
	}

	@Test
	public void aRewardVideoPlaysOnceAvailableAndOneAtATime() {
		String zone = "gaZone1-acZone1";
		Game.launch();
		Game.tick(100);
		// Only the zone "gaZone1-acZone1" is available. Two shows of it in a row and one of an
		// unavailable zone give results false, true, false, collected in journal order.
		assertTrue(GameActivity.isAvailableShowRewardVideo(zone));
		assertFalse(GameActivity.isAvailableShowRewardVideo("s9-vz9"));
		GameActivity.showRewardVideo(zone);
		GameActivity.showRewardVideo(zone);
		Game.tick(100);
		GameActivity.showRewardVideo("s9-vz9");
		Game.tick(100);
		List<Object> results = new ArrayList<Object>();
		for (Journal.Call call : Journal.calls()) {
			if (call.name.equals("finishNoahPassShowingRewardVideoNDK")) {
				results.add(call.args[0]);
			}
		}
		assertEquals(Arrays.asList((Object) false, true, false), results);
	}
}
