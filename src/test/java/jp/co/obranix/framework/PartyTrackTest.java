/*
 * Checks that the game forwards the PartyTrack start, events and the install referrer to Track,
 * whose sent() list records each forwarded call as a string. clearTrack empties that list before
 * each test, since it is shared static state.
 */
package jp.co.obranix.framework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import it.partytrack.sdk.Track;

import jp.co.obranix.host.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PartyTrackTest {
	@Before
	public void clearTrack() {
		Track.sent().clear();
	}

	@Test
	public void theEnginesStartAndEventsReachPartyTrack() {
		Game.launch();
		// No tick comes between these calls and the check, so both reach Track while the call is
		// still running.
		GameActivity.initPartyTrack(1234, "ptKey");
		GameActivity.sendPartyTrackEvent(7);
		assertEquals("[start 1234 ptKey, event 7]", Track.sent().toString());
	}

	@Test
	public void theInstallReferrerReachesPartyTrack() {
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The broadcast is limited to the app's own package. Idling the main looper delivers it to
		// the receiver, which passes the referrer extra on unchanged.
		RuntimeEnvironment.getApplication().sendBroadcast(referrer.putExtra("referrer", "utm_source=ad&utm_campaign=spring"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[referrer utm_source=ad&utm_campaign=spring]", Track.sent().toString());
	}
}
