/*
 * Tests that a GCM push broadcast reaches GCMIntentService and becomes a status-bar notification
 * whose tap opens the launcher URI. The push helper sends the broadcast with the current launcher
 * field and an optional message_type. It checks that a wake lock is held until the service has
 * handled the intent and is released after, and that the keyguard lock is enabled. It then returns
 * the posted notifications for each test to inspect.
 */
package jp.co.obranix.tb24bmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Not final so a test can clear it before calling push; JUnit makes a new instance per test,
	 * so the change stays inside that test.
	 */
	private String launcher = "tb24bmb://host/event/10";

	/** GCM broadcasts the push; returns the notifications posted once GCMIntentService has handled it */
	private List<Notification> push(String messageType) {
		// Aimed at this app's package so the broadcast reaches the app's own receiver.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
		push.putExtra("launcher", launcher).putExtra("tickerText", "イベント開始")
				.putExtra("contentTitle", "お知らせ").putExtra("contentText", "新しいイベントが始まりました");
		if (messageType != null) {
			push.putExtra("message_type", messageType);
		}
		// Sent ordered like a real GCM delivery; idling the main looper on the next line is what
		// actually delivers it.
		app.sendOrderedBroadcast(push, null);
		shadowOf(Looper.getMainLooper()).idle();
		// After delivery the receiver must still hold the wake lock, until the service has handled
		// the push.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		// The receiver's job is to start GCMIntentService; here the service is built and its
		// onHandleIntent run directly on the test thread, so the work is finished when it returns.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().get();
		service.onHandleIntent(started);
		assertFalse(lock.isHeld());
		KeyguardManager.KeyguardLock keyguard = app.getSystemService(KeyguardManager.class).newKeyguardLock("");
		assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(keyguard)).isEnabled());
		return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	@Test
	public void aPushMessagePostsOneNotificationThatOpensTheLauncher() {
		List<Notification> posted = push(null);
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("お知らせ", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("新しいイベントが始まりました", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("イベント開始", n.tickerText.toString());
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		// Auto-cancel means the notification goes away once tapped.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("tb24bmb://host/event/10", tap.getDataString());
	}

	@Test
	public void aPushWithoutALauncherPutsTheKeyguardBack() {
		launcher = null;
		assertTrue(push(null).isEmpty());
	}

	@Test
	public void sendErrorAndDeletedMessagesPostNone() {
		// Both calls run in one test, so notifications would pile up; both lists being empty shows
		// that neither type posts one.
		assertTrue(push("send_error").isEmpty());
		assertTrue(push("deleted_messages").isEmpty());
	}
}
