/*
 * Tests ADAService's public calls under Robolectric against a local AdServer that records each
 * request as a Hit with its domain, endpoint, site id and parameters. setUp clears the SDK's
 * process-wide SystemSettings instance, starts the server and builds a host Activity from a VIEW
 * intent whose query carries click_id C7 and advertisement camp9. Most tests call setup with a
 * mode and one ADAService method. They then wait for the matching hit, or follow the started
 * ADARewardActivity to the page its WebView loads. The SDK answers on worker threads, so await
 * polls a condition while idling the main looper.
 */
package net.jalnedor.appdriver.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.jalnedor.appdriver.sdk.compress.SystemSettings;
import net.jalnedor.host.AdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Each ADAService job, seen at the ad-server stand-in or in the activity or view it opens. */
@RunWith(RobolectricTestRunner.class)
public class ADAServiceTest {
	/**
	 * SITE shows up as siteId in hits and as "1." + SITE in page paths.
	 */
	private static final int SITE = 4321;
	private static final String KEY = "sitekey";
	private Activity host;

	@Before
	public void setUp() throws Exception {
		ReflectionHelpers.setStaticField(SystemSettings.class, "instance", null); // the SDK sets up once a process
		AdServer.start();
		// launched from an AppDriver campaign, as the SDK's set-up reads it
		Uri link = Uri.parse("tb24bmb://appdriver/?click_id=C7&advertisement=camp9");
		// setup() runs the activity through its start-up callbacks, so the SDK gets a live
		// activity holding the launch intent.
		host = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
	}

	@Test
	public void setupChecksTheSwitchSignedWithTheSiteKey() throws Exception {
		ADAService.achieve(host, "early"); // before the set-up: refused, and the set-up still takes
		ADAService.setup(host, SITE, KEY);
		// The "z" hit with app=1.0-1 must carry a digest equal to the SHA-256 of "1.0-1;" followed
		// by KEY.
		AdServer.Hit z = hit("appdriver", "z", "app", "1.0-1");
		assertEquals(SITE, z.siteId);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(("1.0-1;" + KEY).getBytes(StandardCharsets.UTF_8));
		// %064x pads to 64 hex digits, so a digest starting with zero bytes still matches the
		// lowercase hex the server received.
		assertEquals(String.format("%064x", new BigInteger(1, digest)), z.params.get("digest"));
	}

	@Test
	public void setupInSandboxUsesTheSandboxDomain() throws Exception {
		ADAService.setupInSandbox(host, SITE, KEY);
		// Same endpoint and app value as the plain set-up, only on the sandbox domain.
		assertEquals(SITE, hit("sandbox", "z", "app", "1.0-1").siteId);
	}

	@Test
	public void achieveIsSentOnceThenSkippedAsCompleted() throws Exception {
		setup(ADAService.MODE_PROMOTION);
		ADAService.achieve(host, "tutorial");
		// Waiting until ACHIEVE_COMPLETED holds "tutorial" makes the second call run after the
		// first is recorded.
		await(() -> completed().contains("tutorial"));
		ADAService.achieve(host, "tutorial");
		await(() -> ShadowLog.getLogsForTag("appdriver-log").stream().anyMatch(l -> l.msg.equals("APPDRIVER_ACHIEVE_A is already completed.")));
		// count does not wait; it is exact once the log shows the second call was skipped.
		assertEquals(1, count("appdriver", "a", "advertisement", "tutorial"));
	}

	@Test
	public void childAchieveSendsTheDefaultOrTheGivenRequirement() throws Exception {
		setup(ADAService.MODE_PROMOTION);
		ADAService.childAchieve(host, "stage1");
		ADAService.childAchieve(host, "stage2", "boss");
		// "thanks" is sent when no requirement is given, the same name the set-up's own
		// achievement leaves in ACHIEVE_COMPLETED.
		assertEquals("thanks", hit("appdriver", "a", "advertisement", "stage1").params.get("requirement"));
		assertEquals("boss", hit("appdriver", "a", "advertisement", "stage2").params.get("requirement"));
	}

	@Test
	public void monthlyInAndOutGoToGyro() throws Exception {
		setup(ADAService.MODE_GYRO);
		ADAService.monthlyIn(host, "member1");
		ADAService.monthlyOut(host, "member2");
		// hit fails the test when no matching request arrives, so these calls are the assertions:
		// monthlyIn goes to t and monthlyOut to z.
		hit("gyro", "t", "advertisement", "member1");
		hit("gyro", "z", "advertisement", "member2");
	}

	@Test
	public void multiAchieveSendsTheLaunchingCampaign() throws Exception {
		setup(ADAService.MODE_PROMOTION);
		ADAService.multiAchieve(host);
		// camp9 and C7 both come from the launch link's query.
		assertEquals("C7", hit("appdriver", "a", "advertisement", "camp9").params.get("click_id"));
	}

	@Test
	public void payInAppIsRecordedOnAppDriverAndGyro() throws Exception {
		// The modes are bit flags, so OR-ing them sends each record to both servers.
		setup(ADAService.MODE_PROMOTION | ADAService.MODE_GYRO);
		ADAService.payInApp(host, "order1", "gem100", 1.5f, 2, "JPY");
		ADAService.payInApp(host, "order2", "gem500", 4.99f, 1, "USD");
		String[][] records = { { "order1", "gem100 1.5 2 JPY" }, { "order2", "gem500 4.99 1 USD" } };
		for (String domain : new String[] { "appdriver", "gyro" }) {
			for (String[] record : records) {
				Map<String, String> p = hit(domain, "t", "transaction", record[0]).params;
				// The price is compared as text: 1.5f prints as "1.5" and 4.99f as "4.99".
				assertEquals(record[1], p.get("product") + " " + p.get("price") + " " + p.get("quantity") + " " + p.get("price_currency"));
			}
		}
		// a refused record is sent again: once every queue has ended, each record has reached each server once
		await(() -> logs("Communication Start") == logs("Communication End"));
		// Exact counts rather than hit, so a resend that duplicated a record would fail here.
		for (String domain : new String[] { "appdriver", "gyro" }) {
			for (String[] record : records) {
				assertEquals(domain + " " + record[0], 1, count(domain, "t", "transaction", record[0]));
			}
		}
	}

	@Test
	public void aFailedRequestIsSavedAndSentWithTheNextQueue() throws Exception {
		setup(ADAService.MODE_PROMOTION);
		AdServer.failWith(307); // a redirect without a location fails the request
		ADAService.multiAchieve(host);
		await(() -> host.getSharedPreferences("appdriver_shared_prefs", Context.MODE_PRIVATE).contains("QUEUE_REQ")); // saved
		// 0 lets requests through again.
		AdServer.failWith(0);
		ADAService.achieve(host, "next");
		hit("appdriver", "a", "advertisement", "next");
		// Two camp9 hits: the refused first attempt, and the resend of the saved request with the
		// next queue.
		assertEquals(2, count("appdriver", "a", "advertisement", "camp9")); // restored as a multi-achieve, sent again
	}

	@Test
	public void executeDirectClickOpensTheClickUrl() throws Exception {
		setup(ADAService.MODE_REWORD);
		ADAService.executeDirectClick(host, 12, "user1", 345);
		// reward() waits for the intent the SDK started from host and builds the activity from it.
		ADARewardActivity reward = reward();
		Uri click = shadowOf(reward).getNextStartedActivity().getData();
		assertPage(click, "c");
		assertEquals("345", click.getQueryParameter("campaign_id"));
		// The reward activity hands the click URL to another activity and finishes itself.
		assertTrue(reward.isFinishing());
	}

	@Test
	public void openOfferWallShowsTheOfferWallPage() throws Exception {
		setup(ADAService.MODE_REWORD);
		ADAService.openOfferWall(host, 12, "user1");
		// android.R.id.content is the activity's content frame; web() searches it for the WebView.
		Uri page = loaded(reward().findViewById(android.R.id.content));
		assertPage(page, "i");
		assertEquals("12 user1", page.getQueryParameter("media_id") + " " + page.getQueryParameter("identifier"));
	}

	@Test
	public void getOfferWallLayoutLoadsTheOfferWallPage() throws Exception {
		setup(ADAService.MODE_REWORD);
		// getOfferWallLayout returns a view instead of starting an activity, so the page is read
		// straight from that view.
		Uri page = loaded(ADAService.getOfferWallLayout(host, 12, "user1"));
		assertPage(page, "i");
		assertEquals("12 user1", page.getQueryParameter("media_id") + " " + page.getQueryParameter("identifier"));
	}

	@Test
	public void openOfferWallItemOptionShowsTheWallForTheItem() throws Exception {
		setup(ADAService.MODE_REWORD);
		ADAService.openOfferWallItemOption(host, 12, "user1", "sword", 300, "Sword", "img");
		Uri page = loaded(reward().findViewById(android.R.id.content));
		assertPage(page, "i");
		assertEquals("sword 300 Sword", page.getQueryParameter("item_identifier") + " " + page.getQueryParameter("item_price") + " " + page.getQueryParameter("item_name"));
	}

	@Test
	public void openOfferWallDetailShowsTheCampaign() throws Exception {
		setup(ADAService.MODE_REWORD);
		ADAService.openOfferWallDetail(host, 12, "user1", 345);
		Uri page = loaded(reward().findViewById(android.R.id.content));
		assertPage(page, "r");
		assertEquals("345", page.getQueryParameter("campaign_id"));
	}

	@Test
	public void openCrossWallShowsTheListedCampaigns() throws Exception {
		setup(ADAService.MODE_REWORD);
		// Registers campaign 501 for cross media 7, so the list request at "li" returns it.
		AdServer.addCampaign(7, "501", "jp.example.game");
		ADAService.openCrossWall(host, 7);
		Uri page = loaded(reward().findViewById(android.R.id.content));
		// The page's campaign_id comes from the list fetched at the "li" endpoint.
		hit("appdriver", "li", "cross_media_id", "7");
		assertPage(page, "xi");
		assertEquals("7 501", page.getQueryParameter("cross_media_id") + " " + page.getQueryParameter("campaign_id"));
	}

	@Test
	public void openCrossWallWithAStoredListLackingItsCampaignsShowsTheWall() throws Exception {
		setup(ADAService.MODE_REWORD);
		// Epoch seconds one hour from now, stored as the list's expired_time; the list has no
		// campaigns, and the page is expected with an empty campaign_id.
		long hour = System.currentTimeMillis() / 1000 + 3600;
		host.getSharedPreferences("appdriver_shared_prefs", Context.MODE_PRIVATE).edit().putString("SHOTAPP_CAMPAIGN_LIST", "{\"expired_time\":" + hour + "}").commit();
		ADAService.openCrossWall(host, 7);
		Uri page = loaded(reward().findViewById(android.R.id.content));
		assertPage(page, "xi");
		assertEquals("", page.getQueryParameter("campaign_id"));
	}

	@Test
	public void openInterstitialShowsTheListedCampaignInADialog() throws Exception {
		setup(ADAService.MODE_REWORD);
		AdServer.addCampaign(7, "501", "jp.example.game");
		ADAService.openInterstitial(host, 7, ADAService.REWARD_LANDSCAPE);
		// The reward activity is built so that its dialog is shown; the page is then read from the
		// latest dialog's window.
		reward();
		Uri page = loaded(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertPage(page, "si");
		// REWARD_LANDSCAPE reaches the page as orientation=landscape.
		assertEquals("7 501 landscape", page.getQueryParameter("cross_media_id") + " " + page.getQueryParameter("campaign_id") + " " + page.getQueryParameter("orientation"));
	}

	/**
	 * With MODE_REWORD alone nothing is awaited. With any other mode, the helper blocks until
	 * "thanks" is among the completed achievements.
	 */
	private void setup(int mode) throws InterruptedException {
		ADAServiceOption option = new ADAServiceOption();
		option.setMode(mode);
		ADAService.setup(host, SITE, KEY, option);
		if (mode != ADAService.MODE_REWORD) { // the set-up's own achievement, done: the launching campaign is stored by then
			await(() -> completed().contains("thanks"));
		}
	}

	private String completed() {
		// One stored string, or "" when nothing is stored; callers test it with contains, a
		// substring check.
		return host.getSharedPreferences("appdriver_shared_prefs", Context.MODE_PRIVATE).getString("ACHIEVE_COMPLETED", "");
	}

	private static AdServer.Hit hit(String domain, String endpoint, String key, String value) throws InterruptedException {
		// A null result fails the test, with every recorded hit in the message.
		AdServer.Hit hit = AdServer.await(h -> h.is(domain, endpoint) && value.equals(h.params.get(key)));
		assertNotNull(domain + "/" + endpoint + " " + key + "=" + value + " in " + AdServer.hits(), hit);
		return hit;
	}

	private static long count(String domain, String endpoint, String key, String value) {
		return AdServer.hits().stream().filter(h -> h.is(domain, endpoint) && value.equals(h.params.get(key))).count();
	}

	/** How many times the SDK has logged this message. */
	private static long logs(String msg) {
		return ShadowLog.getLogsForTag("appdriver-log").stream().filter(l -> l.msg.equals(msg)).count();
	}

	private static void assertPage(Uri page, String endpoint) {
		// replaceFirst drops everything from the first '?', so only scheme, host, port and path
		// are compared; for endpoint i the path is /appdriver/1.4321i.
		assertEquals("http://127.0.0.1:" + AdServer.port() + "/appdriver/1." + SITE + endpoint, page.toString().replaceFirst("\\?.*", ""));
	}

	/** The reward activity the SDK started from the host, created from its intent. */
	private ADARewardActivity reward() throws InterruptedException {
		Intent[] started = new Intent[1];
		// started[0] keeps the intent once found, so later polls do not call
		// getNextStartedActivity again, which takes the intent off Robolectric's list.
		await(() -> started[0] != null || (started[0] = shadowOf(host).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(ADARewardActivity.class, started[0]).setup().get();
	}

	/** The page the web view in this view has loaded, once it has. */
	private static Uri loaded(View root) throws InterruptedException {
		WebView web = web(root);
		// getLastLoadedUrl stays null until the WebView has been asked to load a page.
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		return Uri.parse(shadowOf(web).getLastLoadedUrl());
	}

	private static WebView web(View view) {
		// Only a ViewGroup's children are searched, depth-first and before the view itself; the
		// first WebView found is returned, or null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web = web(((ViewGroup) view).getChildAt(i));
			if (web != null) {
				return web;
			}
		}
		return view instanceof WebView ? (WebView) view : null;
	}

	/** Drives the main looper until the SDK's worker threads got this far (5 s at most). */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 10 ms, about 5 s; each round idles the main looper so tasks posted
		// by the SDK's threads run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test when the condition never became true in time.
		assertTrue(done.getAsBoolean());
	}
}
