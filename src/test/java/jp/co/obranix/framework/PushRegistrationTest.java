/*
 * Checks that launching registers for GCM push and hands the registration id to the engine through
 * registerIdNDK. When the first try gives no id, the registration is redone on an AsyncTask. A
 * build without the sender id registers nothing. NoSenderId shadows Resources so that only the
 * sender id lookup fails.
 */
package jp.co.obranix.framework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

import jp.co.obranix.host.Game;
import jp.co.obranix.host.Journal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
	// the id GCM gives this app for the sender id of res/values/strings_push.xml
	private static final String REG_ID = "jp.co.obranix.tb24bmb:000000000000";

	/** a build that ships no GCM sender id */
	@Implements(Resources.class)
	public static class NoSenderId extends ShadowResources {
		/**
		 * The Resources instance this shadow wraps, used to delegate the lookups it does not
		 * change.
		 */
		@RealObject Resources real;

		@Implementation
		protected int getIdentifier(String name, String type, String pkg) {
			// 0 is what getIdentifier returns for a missing resource, so only the sender id looks
			// absent. Every other lookup goes to the real method.
			return "LEMURIA_GCM_SENDERID".equals(name) ? 0 : reflector(Real.class, real).getIdentifier(name, type, pkg);
		}

		@ForType(Resources.class)
		interface Real {
			@Direct
			int getIdentifier(String name, String type, String pkg);
		}
	}

	@Test
	public void atStartTheEngineGetsTheRegistrationId() {
		Game.launch();
		assertEquals(1, Journal.count("registerIdNDK"));
		assertEquals(REG_ID, Journal.last("registerIdNDK").args[0]);
	}

	@Test
	public void whenTheFirstTryGivesNoneItIsDoneInTheBackground() {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// The current network info is kept so it can be restored before the queued work runs.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		List<Runnable> background = new ArrayList<>();
		// AsyncTask work is queued in the list instead of run. This lets the test restore the
		// network first.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Game.launch();
		assertEquals(0, Journal.count("registerIdNDK"));

		shadowOf(cm).setActiveNetworkInfo(network);
		for (Runnable r : background) {
			r.run();
		}
		// Running the queued work once the network is back registers exactly once, with the same
		// id.
		assertEquals(1, Journal.count("registerIdNDK"));
		assertEquals(REG_ID, Journal.last("registerIdNDK").args[0]);
	}

	@Test
	@Config(shadows = NoSenderId.class)
	public void withNoSenderIdNothingIsRegistered() {
		// AsyncTask work runs inline, so any registration attempt has finished before the check.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Game.launch();
		Game.tick(1000);
		assertEquals(0, Journal.count("registerIdNDK"));
	}
}
