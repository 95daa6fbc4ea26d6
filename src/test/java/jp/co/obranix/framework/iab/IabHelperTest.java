/*
 * Tests the in-app billing helper under Robolectric against the PlayStore host class registered on
 * the application. setUp builds a helper, runs startSetup and drains the main looper so the setup
 * result is in got before the test continues. Every listener appends its arguments to got as one
 * array, so results are read by the order the callbacks ran. The tests cover setup without a
 * store, decoding of the buy screen's result, results meant for other request codes, and one job
 * at a time with dispose.
 */
package jp.co.obranix.framework.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.co.obranix.host.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
	/**
	 * The request code the purchase flow is launched with; results carrying any other code are not
	 * the helper's.
	 */
	private static final int REQ = 4711;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each callback's arguments, in call order; the setup result is the first entry.
	 */
	private final List<Object[]> got = new ArrayList<Object[]>();

	/**
	 * An activity that offers each result to the helper first and records the request codes it
	 * declined.
	 */
	public static class Host extends Activity {
		IabHelper helper;
		final List<Integer> leftToMe = new ArrayList<Integer>();

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (!helper.handleActivityResult(requestCode, resultCode, data)) {
				leftToMe.add(requestCode);
			}
		}
	}

	private IabHelper setUp(boolean store) {
		if (store) {
			PlayStore.register(app);
		}
		IabHelper helper = new IabHelper(app);
		helper.startSetup(r -> got.add(new Object[] { r }));
		// Runs what was queued on the main looper, so setup's callback has landed before
		// returning.
		shadowOf(Looper.getMainLooper()).idle();
		return helper;
	}

	private void waitFor(int n) throws InterruptedException {
		for (int i = 0; i < 1000 && got.size() < n; i++) {
			Thread.sleep(2);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void setupWithoutAPlayStoreIsBillingUnavailable() {
		setUp(false);
		// Without a registered store, setup reports response 3, billing unavailable, and binds no
		// service.
		assertEquals(3, ((IabResult) got.get(0)[0]).getResponse());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void theBuyScreensResultGivesTheResponseCode() {
		IabHelper helper = setUp(true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Drops the setup result so that got's indices line up with the cases below.
		got.clear();
		helper.launchPurchaseFlow(activity, "item1", REQ, (r, p) -> got.add(new Object[] { r, p }), "payload");
		String json = "{\"orderId\":\"GPA.1\",\"productId\":\"item1\",\"purchaseToken\":\"t1\"}";
		// Each row holds the result code, the intent and the expected response. Full data
		// succeeds; a long code of 7 reads as 7; code 0 without purchase data gives -1008; broken
		// JSON with no code, or a null intent, gives -1002; a cancel gives -1005; any other result
		// gives -1006.
		Object[][] cases = {
				{ Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "c2ln"), 0 },
				{ Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7L), 7 },
				{ Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0), -1008 },
				{ Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{").putExtra("INAPP_DATA_SIGNATURE", "c2ln"), -1002 },
				{ Activity.RESULT_OK, null, -1002 },
				{ Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1), -1005 },
				{ Activity.RESULT_FIRST_USER, new Intent(), -1006 } };
		for (Object[] c : cases) {
			// The helper takes every case because each carries its own request code.
			assertTrue(helper.handleActivityResult(REQ, (Integer) c[0], (Intent) c[1]));
		}
		for (int i = 0; i < cases.length; i++) {
			IabResult r = (IabResult) got.get(i)[0];
			assertEquals("case " + i, cases[i][2], r.getResponse());
			assertEquals("case " + i, i == 0, r.isSuccess());
			assertEquals("case " + i, i != 0, r.isFailure());
			// Only the first case succeeds and carries a purchase.
			assertEquals("case " + i, i == 0, got.get(i)[1] != null);
		}
		Purchase p = (Purchase) got.get(0)[1];
		assertEquals("item1", p.getSku());
		assertEquals("GPA.1", p.getOrderId());
		assertEquals(json, p.getOriginalJson());
		// The purchase is built from the JSON and the signature as sent.
		assertEquals("c2ln", p.getSignature());
	}

	@Test
	public void aResultForAnotherRequestCodeIsLeftToTheActivity() {
		IabHelper helper = setUp(true);
		Host activity = Robolectric.buildActivity(Host.class).setup().get();
		activity.helper = helper;
		helper.launchPurchaseFlow(activity, "item1", REQ, (r, p) -> got.add(new Object[] { r, p }), "payload");
		shadowOf(activity).callOnActivityResult(REQ + 1, Activity.RESULT_CANCELED, new Intent());
		assertEquals(List.of(REQ + 1), activity.leftToMe);
		// The other code is left to the activity, and got still holds only the setup result.
		assertEquals(1, got.size());
		// the store's own buy screen answers the flow: unpaid, canceled
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(REQ + 1), activity.leftToMe);
		assertEquals(-1005, ((IabResult) got.get(1)[0]).getResponse());
		// This adds a -1005 result with no purchase, and leftToMe is unchanged.
		assertNull(got.get(1)[1]);
	}

	@Test
	public void disposeWaitsForTheRunningJobThenUnbindsAndRefusesMore() throws Exception {
		IabHelper helper = setUp(true);
		PlayStore.hold("item1");
		// While this lock is held, the query cannot finish.
		synchronized (PlayStore.class) {
			// the store is busy: the query waits in it
			helper.queryInventoryAsync((r, inv) -> got.add(new Object[] { r, inv }));
			try {
				// A second async job while one is running throws IllegalStateException.
				helper.consumeAsync(new ArrayList<Purchase>(), (ps, rs) -> got.add(new Object[] { rs }));
				fail("a second job while one runs");
			} catch (IllegalStateException expected) {
			}
			helper.disposeWhenFinished();
			// Dispose does not unbind while the query is still running.
			assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
		}
		// Once the lock is released, polls for up to about two seconds for the unbind.
		for (int i = 0; i < 1000 && shadowOf(app).getUnboundServiceConnections().isEmpty(); i++) {
			Thread.sleep(2);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		// Exactly one unbind has happened, and got holds one entry.
		assertEquals(1, got.size());
		try {
			// After dispose, starting a new job throws.
			helper.queryInventoryAsync((r, inv) -> got.add(new Object[] { r, inv }));
			fail("used after dispose");
		} catch (IllegalStateException expected) {
		}
	}
}
