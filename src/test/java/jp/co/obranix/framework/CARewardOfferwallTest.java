/*
 * Checks that the engine's request for offer wall 2 starts CARMIntent with extras taken from the
 * engine settings, and that the wall reports onOfferwallEndNDK to the game. The device's
 * advertising id and tracking limit are added only once the device has them. When
 * getCARewardParamNDK holds too few values, nothing is started and the end is reported at once.
 */
package jp.co.obranix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import jp.co.CAReward_Media.CARMIntent;
import jp.co.obranix.host.EngineSettings;
import jp.co.obranix.host.Game;
import jp.co.obranix.host.Journal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CARewardOfferwallTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** the engine opens the CAReward offer wall; returns what the game started for it (null: nothing) */
	private Intent openOfferwall() {
		// The end count is taken first, so the wait stops on either a started activity or a new
		// end report. getNextStartedActivity then gives null when only the end came.
		int ends = Journal.count("onOfferwallEndNDK");
		GameActivity.startOfferwall(2);
		Game.until(() -> shadowOf(app).peekNextStartedActivity() != null || Journal.count("onOfferwallEndNDK") > ends);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void theOfferwallGetsTheEnginesValuesAndEndsBackInTheGame() {
		Game.launch();
		Intent wall = openOfferwall();
		assertEquals(CARMIntent.class.getName(), wall.getComponent().getClassName());
		// getCARewardParamNDK is comma-separated, and its first six values map in order to the six
		// extra keys; param[2], for example, goes to url.
		String[] param = EngineSettings.get("getCARewardParamNDK").split(",");
		String[] keys = { "m_id", "m_owner_id", "url", "api_key", "app_key", "loading_msg" };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], param[i], wall.getStringExtra(keys[i]));
		}
		assertEquals(EngineSettings.get("getUIDNDK"), wall.getStringExtra("user_id"));
		assertEquals("FROM_ID", wall.getStringExtra("from_id"));
		// Neither extra is present while the device has no advertising id.
		assertFalse(wall.hasExtra("dpid") || wall.hasExtra("deviceout"));

		assertEquals(0, Journal.count("onOfferwallEndNDK"));
		// The end reaches the game only after pause and resume, and the assertion before it pins
		// that opening the wall reports none.
		Game.pause();
		Game.resume();
		Game.until(() -> Journal.count("onOfferwallEndNDK") == 1);

		// the device knows its advertising id now
		ContentResolver cr = app.getContentResolver();
		// The values are stored in Settings.Secure under these names. The next open copies the id
		// into dpid, and a limit of 1 sets deviceout to true.
		Settings.Secure.putString(cr, "advertising_id", "38400000-8cf0-11bd-b23e-10b96e40000d");
		Settings.Secure.putInt(cr, "limit_ad_tracking", 1);
		wall = openOfferwall();
		assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", wall.getStringExtra("dpid"));
		assertTrue(wall.getBooleanExtra("deviceout", false));
	}

	@Test
	public void withoutTheEnginesValuesTheOfferwallEndsAtOnce() {
		Game.launch();
		// Only two of the six values are given, so the wall is not started and the end is reported
		// once.
		EngineSettings.set("getCARewardParamNDK", "m1,owner1");
		assertNull(openOfferwall());
		assertEquals(1, Journal.count("onOfferwallEndNDK"));
	}
}
