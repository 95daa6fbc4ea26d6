package jp.co.obranix.framework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import it.partytrack.sdk.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
	@Test
	public void theInstallReferrerReachesPartyTrack() {
		Track.sent().clear();
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(RuntimeEnvironment.getApplication().getPackageName());
		RuntimeEnvironment.getApplication().sendBroadcast(referrer.putExtra("referrer", "utm_source=ad&utm_campaign=spring"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[referrer utm_source=ad&utm_campaign=spring]", Track.sent().toString());
	}
}
