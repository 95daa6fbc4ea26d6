/*
 * Drives the AppDriver offer wall through the hosted game. The engine initializes AppDriver and
 * asks for wall 1, and the test checks that ADARewardActivity is started. Its web view must load
 * the local ad server page with the engine's media and user ids as query parameters. Finishing the
 * wall and then pausing and resuming the game must report onOfferwallEndNDK to the engine once.
 */
package jp.co.obranix.framework;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.co.obranix.host.EngineSettings;
import jp.co.obranix.host.Game;
import jp.co.obranix.host.Journal;

import net.jalnedor.appdriver.sdk.ADARewardActivity;
import net.jalnedor.appdriver.sdk.compress.SystemSettings;
import net.jalnedor.host.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppDriverOfferwallTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theAppDriverWallOpensForTheEnginesMediaAndEndsBackInTheGame() {
		ReflectionHelpers.setStaticField(SystemSettings.class, "instance", null); // the SDK sets up once a process
		Game.launch();
		GameActivity.initAppDriver(false, "", 4321, "sitekey");
		GameActivity.startOfferwall(1);
		// startOfferwall returns before the activity start is recorded, so the test polls with
		// Game.until instead of asserting at once.
		Game.until(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ADARewardActivity.class.getName(), intent.getComponent().getClassName());

		ADARewardActivity wall = Robolectric.buildActivity(ADARewardActivity.class, intent).setup().get();
		// The first child of the content view is the wall's layout, and that layout's first child
		// is the web view whose last loaded url is inspected.
		ViewGroup layout = (ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
		Uri page = Uri.parse(shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl());
		// The query string is stripped so only host, port and path are compared; the number passed
		// to initAppDriver appears in the path.
		assertEquals("http://127.0.0.1:" + AdServer.port() + "/appdriver/1.4321i", page.toString().replaceFirst("\\?.*", ""));
		assertEquals(EngineSettings.get("getAppDriverParamNDK") + " " + EngineSettings.get("getUIDNDK"),
				page.getQueryParameter("media_id") + " " + page.getQueryParameter("identifier"));

		// Opening the wall reports no end; the end reaches the engine only after the wall finishes
		// and the game goes through pause and resume.
		assertEquals(0, Journal.count("onOfferwallEndNDK"));
		wall.finish();
		Game.pause();
		Game.resume();
		Game.until(() -> Journal.count("onOfferwallEndNDK") == 1);
	}
}
