/*
 * Checks AppUtil's answers about which intents the app can open and which permissions it holds,
 * taken from the test manifest, and that opening a browser starts a view intent.
 */
package jp.synotia.sdk.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void intentsOpenOnlyWhatTheManifestDeclares() {
		// Resolves because the manifest declares this scheme; the unknown scheme below has no
		// handler.
		assertTrue(AppUtil.canOpenIntentUri(app, "tb24bmb://open/event/12"));
		assertFalse(AppUtil.canOpenIntentUri(app, "nosuchapp://open"));
		// An app with a launcher activity can resolve MAIN with the LAUNCHER category.
		assertTrue(AppUtil.canOpenIntent(app, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
		assertFalse(AppUtil.canOpenIntent(app, new Intent("jp.synotia.sdk.NO_ACTION")));
	}

	@Test
	public void hasPermissionAnswersFromTheManifest() {
		// INTERNET is requested in the manifest and CAMERA is not.
		assertTrue(AppUtil.hasPermission(app, "android.permission.INTERNET"));
		assertFalse(AppUtil.hasPermission(app, "android.permission.CAMERA"));
	}

	@Test
	public void openExternalBrowserStartsAViewIntent() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppUtil.openExternalBrowser(activity, "http://127.0.0.1/campaign?id=3");
		// Robolectric records started activities instead of launching them, so the intent can be
		// read back.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/campaign?id=3"), started.getData());
	}
}
