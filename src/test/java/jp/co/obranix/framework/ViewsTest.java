/*
 * Drives each engine-opened view under Robolectric: text input, browser, alert dialog, loading
 * indicator, account chooser, profile editor and offerwall. A test starts the engine, calls a
 * static GameActivity entry point, then advances time with Game.tick or waits on a condition with
 * Game.until so queued UI work runs. Views are found by walking the activity's decor view and are
 * worked through touches, clicks and key events. The engine's callbacks are read back by name from
 * the Journal, and server-side effects from GameServer.
 */
package jp.co.obranix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.obranix.host.EngineSettings;
import jp.co.obranix.host.Game;
import jp.co.obranix.host.GameServer;
import jp.co.obranix.host.Journal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// The engine's views, each opened by the engine's call and worked as a user would; what the engine got is in the Journal.
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	/**
	 * Depth-first walk collecting v and its descendants of the given type, parent before children
	 * and children by index, so the first match is the first in tree order. Hidden views are not
	 * collected, but their children are still visited.
	 */
	private static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) {
			out.add(type.cast(v));
		}
		// The instanceof test is in the loop condition, so a leaf view runs zero iterations.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			all(((ViewGroup) v).getChildAt(i), type, out);
		}
		return out;
	}

	private static <T extends View> List<T> all(Class<T> type) {
		return all(Game.activity().getWindow().getDecorView(), type, new ArrayList<T>());
	}

	/**
	 * Returns the first visible match, or null when there is none, which lets tests assert that a
	 * view has closed.
	 */
	private static <T extends View> T one(Class<T> type) {
		List<T> l = all(type);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Whether a shown TextView reads the engine's text for this key. */
	private static boolean shows(String key) {
		String s = Utils.getSystemString(key);
		// Fails on an empty string, so a missing key cannot match a blank TextView.
		assertFalse(key, s.isEmpty());
		for (TextView t : all(TextView.class)) {
			if (s.equals(t.getText().toString())) {
				return true;
			}
		}
		return false;
	}

	/** The argument the engine last got in this call. */
	private static Object arg(String name, int i) {
		// Takes the most recent recorded call of that name; i is the argument position.
		return Journal.last(name).args[i];
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Sends a down and an up at the view's top-left corner at the same instant, as a quick tap
		// with no movement.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// The 200 ms tick gives the work that follows the click time to run before the Journal is
		// read.
		Game.tick(200);
	}

	@Test
	public void textInputPlacesTheBoxFiltersEditsAndFinishesOrCancels() {
		Game.launch();
		// Location, font size and visibility are set before startInputText and show on the box it
		// opens.
		GameActivity.setInputTextLocation(10, 20, 300, 40);
		GameActivity.setInputTextFontSize(30);
		GameActivity.setInputTextVisibility(false);
		GameActivity.startInputText("ab", "name", 1, InputTextView.InputModeAlphabet, 8);
		Game.tick(200);
		InputTextView box = one(InputTextView.class);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) box.getLayoutParams();
		// The box's margins and size match the location set above: left 10, top 20, width 300,
		// height 40.
		assertEquals("10,20,300,40", p.leftMargin + "," + p.topMargin + "," + p.width + "," + p.height);
		EditText edit = one(EditText.class);
		assertEquals(30f, edit.getTextSize(), 0f);
		assertEquals("name", edit.getHint().toString());
		// The earlier setInputTextVisibility(false) shows here as password masking.
		assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
		// The edit's background is white with zero alpha, so it is fully transparent.
		assertEquals(Color.argb(0, 255, 255, 255), ((ColorDrawable) edit.getBackground()).getColor());
		edit.append("c");
		// Each edit passes the whole new text to inputFilterNDK, so appending c to ab reports abc.
		assertEquals("abc", arg("inputFilterNDK", 0));
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Game.tick(200);
		// Done reports the final text and removes the box.
		assertEquals("abc", arg("onImeFinishedNDK", 0));
		assertNull(one(InputTextView.class));

		GameActivity.startInputText("", "", 0, InputTextView.InputModeNumber, 8);
		Game.tick(200);
		// This second box, opened in number mode, shows its text unmasked.
		assertNull(one(EditText.class).getTransformationMethod());
		GameActivity.cancelInputText();
		Game.tick(200);
		// Cancel reports once, and the finish count stays at the one from the first box.
		assertEquals(1, Journal.count("onImeCanceledNDK"));
		assertEquals(1, Journal.count("onImeFinishedNDK"));
		assertNull(one(InputTextView.class));
	}

	@Test
	public void browserLoadsWithTheIndicatorAndRoutesLinks() {
		Game.launch();
		// The page lives under the engine's web server address.
		String url = Utils.getSystemString("U:webSrv") + "news";
		GameActivity.setBrowserLocation(0, 0, 400, 300);
		GameActivity.openBrowser(url, false);
		Game.tick(200);
		WebView web = one(WebView.class);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// the page loads
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, url, null);
		Game.tick(200);
		// A page start brings up the loading text; the 2000 ms tick after finish gives it time to
		// go.
		assertTrue(shows("S:WebView/loading"));
		client.onPageFinished(web, url);
		Game.tick(2000);
		assertFalse(shows("S:WebView/loading"));

		// A mailto link becomes a SENDTO intent whose data keeps only the address, with subject
		// and body moved to extras.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com?subject=Hi&body=Yo"));
		Intent mail = shadowOf(Game.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " mailto:help@example.com Hi Yo", mail.getAction() + " " + mail.getData()
				+ " " + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
		// Without a query, the whole link stays as the intent's data.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
		assertEquals("mailto:help@example.com", shadowOf(Game.activity()).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com?subject=&body=Yo&cc"));
		mail = shadowOf(Game.activity()).getNextStartedActivity();
		// An empty subject stays empty, and a trailing cc without a value does not stop the body
		// being read.
		assertEquals("|Yo", mail.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.app"));
		// A market link is opened outside, with data carrying o=app and the same id.
		assertTrue(shadowOf(Game.activity()).getNextStartedActivity().getDataString().contains("o=app&id=com.example.app"));
		assertTrue(client.shouldOverrideUrlLoading(web, "browser://example.com/page"));
		assertEquals("http://example.com/page", shadowOf(Game.activity()).getNextStartedActivity().getDataString());

		// A page under the game's own server loads in the view, so the client returns false.
		assertFalse(client.shouldOverrideUrlLoading(web, url + "?p=2"));
		assertTrue(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/"));
		assertEquals("http://elsewhere.example/", arg("isAccessibleSite", 0));
		// Another site is checked through isAccessibleSite, and the view keeps its last loaded
		// page.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());

		CookieManager.getInstance().setCookie(url, "sid=42");
		assertTrue(client.shouldOverrideUrlLoading(web, "inapp://stage/2"));
		Game.tick(200);
		assertEquals("[, stage/2, sid=42]", Arrays.toString(Journal.last("onBrowserClosedNDK").args));
		assertNull(one(WebView.class));

		GameActivity.openBrowser(url, false);
		Game.tick(200);
		GameActivity.closeBrowser();
		Game.tick(200);
		assertEquals(2, Journal.count("onBrowserClosedNDK"));
		// Closing by call reports an empty path but still passes the cookie.
		assertEquals("[, , sid=42]", Arrays.toString(Journal.last("onBrowserClosedNDK").args));

		// a new view replaces the old one; only the game's own pages read the id through the bridge
		GameActivity.openBrowser(url, true);
		Game.tick(200);
		// Exactly one WebView remains, so the earlier one was removed.
		assertEquals(1, all(WebView.class).size());
		web = one(WebView.class);
		BrowserView.SkyBeanOp bridge = (BrowserView.SkyBeanOp) shadowOf(web).getJavascriptInterface("SkyBeanOp");
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		assertEquals(Utils.getUIDNDK(), bridge.getID());
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://elsewhere.example/", null);
		// getID follows the page last started: the uid on the game's url, an empty string
		// elsewhere.
		assertEquals("", bridge.getID());
	}

	@Test
	public void dialogAnswersYesOrNo() {
		Game.launch();
		GameActivity.startDialog("Title", "Message", UIDialog.MdOk);
		Game.tick(200);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title|Message", shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage());
		// MdOk hides the negative button, leaving only the positive one.
		assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, Journal.count("onDialogYesNDK"));

		GameActivity.startDialog("Sure?", "Really", UIDialog.MdYesNo);
		Game.tick(200);
		d = ShadowAlertDialog.getLatestAlertDialog();
		// In MdYesNo the negative button carries the engine's cancel text.
		assertEquals(Utils.getSystemString("S:cancel"), d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, Journal.count("onDialogNoNDK"));
		assertEquals(1, Journal.count("onDialogYesNDK"));
		// No is reported, the Yes count is unchanged from the first dialog, and the dialog is
		// dismissed.
		assertFalse(d.isShowing());
	}

	@Test
	public void indicatorAnimatesWithItsTextUntilStopped() {
		Game.launch();
		GameActivity.startIndicator("Loading", 400, 300);
		Game.tick(200);
		Indicator ind = one(Indicator.class);
		// The first TextView inside the indicator holds the given text.
		assertEquals("Loading", ((TextView) all(ind, TextView.class, new ArrayList<TextView>()).get(0)).getText().toString());
		ImageView frame = all(ind, ImageView.class, new ArrayList<ImageView>()).get(0);
		Object before = ((BitmapDrawable) frame.getDrawable()).getBitmap();
		Game.tick(200);
		// The bitmap object is compared by identity, so a new frame within 200 ms shows the
		// animation advancing.
		assertTrue(before != ((BitmapDrawable) frame.getDrawable()).getBitmap());
		GameActivity.stopIndicator();
		Game.tick(200);
		assertNull(one(Indicator.class));
	}

	private static void addAccounts(String... names) {
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		for (String n : names) {
			shadowOf(am).addAccount(new Account(n, n.endsWith("@gmail.com") ? "com.google" : "com.example"));
		}
	}

	@Test
	public void accountChooserGivesTheChosenAccountOrACancel() {
		// Only the first two names get the listed type; the third is left out of the chooser's
		// list.
		addAccounts("taro@gmail.com", "hanako@gmail.com", "jiro@example.com");
		Game.launch();
		GameActivity.chooseAccount();
		Game.tick(200);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Utils.getSystemString("S:Act/msg"), shadowOf(info).getMessage().toString());
		// An info dialog with the engine's message comes first, and its negative button leads on
		// to the list.
		click(info, DialogInterface.BUTTON_NEGATIVE);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("taro@gmail.com,hanako@gmail.com", String.join(",", shadowOf(list).getItems()));
		shadowOf(list).clickOnItem(1);
		Game.tick(200);
		// Choosing the second item reports G_ followed by the part before the @, giving G_hanako.
		assertEquals("G_hanako", arg("onAccountChoosenNDK", 0));

		GameActivity.chooseAccount();
		Game.tick(200);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Game.tick(200);
		// Cancelling the list reports one cancel and nothing new chosen.
		assertEquals(1, Journal.count("onAccountCanceledNDK"));
		assertEquals(1, Journal.count("onAccountChoosenNDK"));
		// the next chooser starts at the account info, without the canceled list
		GameActivity.chooseAccount();
		Game.tick(200);
		assertFalse(list.isShowing());
	}

	@Test
	public void accountChooserWithoutAnAccountSaysSoAndCancels() {
		// The only account is of the type the chooser does not list.
		addAccounts("taro@example.com");
		Game.launch();
		GameActivity.chooseAccount();
		Game.tick(200);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		// After the info dialog, a dialog with the engine's no-account title and message appears.
		assertEquals(Utils.getSystemString("S:ActUnknown/title") + "|" + Utils.getSystemString("S:ActUnknown/msg"),
				shadowOf(none).getTitle() + "|" + shadowOf(none).getMessage());
		assertEquals(0, Journal.count("onAccountCanceledNDK"));
		click(none, DialogInterface.BUTTON_NEGATIVE);
		// Nothing is reported until this dialog's negative button is pressed, which reports one
		// cancel.
		assertEquals(1, Journal.count("onAccountCanceledNDK"));
	}

	@Test
	public void accountChooserTakesTheOnlyUsableAccountAtOnce() {
		addAccounts("taro@gmail.com", "a-name-far-too-long-for-a-uid-here@gmail.com");
		Game.launch();
		GameActivity.chooseAccount();
		Game.tick(200);
		// With the second name left out, the one account left is reported at once, with no list
		// dialog.
		assertEquals("G_taro", arg("onAccountChoosenNDK", 0));
	}

	/** Types a name in the profile editor and presses Enter; the name check goes to the game server. */
	private static void enterName(String name) {
		EditText edit = one(EditText.class);
		edit.setText(name);
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** The profile editor's image buttons, in their order on the screen (confirm / cancel, or OK / fix / rules). */
	private static List<ImageView> buttons() {
		List<ImageView> l = all(one(ProfileView.class), ImageView.class, new ArrayList<ImageView>());
		l.remove(0); // the window
		return l;
	}

	/** The dialog that ends the profile update. */
	private static AlertDialog finished() {
		// Waits, because the closing dialog appears only after the update has run its course.
		Game.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Utils.getSystemString("S:ProfCnf/finTitle"), shadowOf(d).getTitle().toString());
		return d;
	}

	@Test
	public void profileEditorChecksTheNameConfirmsAndFinishes() {
		Game.launch();
		// The starting value 2 comes back as the second argument of onProfileFinishedNDK and shows
		// as the female label on the confirm screen.
		GameActivity.startProfileEdit("", 2, ProfileView.MdAll);
		Game.tick(200);
		// The first button, confirm, is disabled until a name has passed the check.
		assertFalse(buttons().get(0).isEnabled());
		enterName(" ");
		// A blank name shows the no-name warning at once, without waiting on the server.
		assertTrue(shows("S:ProfIpt/noNme"));
		enterName("taro");
		// A real name needs the server's answer, so the test waits for confirm to be enabled.
		Game.until(() -> buttons().get(0).isEnabled());
		tap(buttons().get(0));
		Game.until(() -> shows("S:cnfAsBelow"));
		assertTrue(shows("S:female"));
		// The first tap moves to the confirm screen; this second tap, on OK, confirms.
		tap(buttons().get(0));
		click(finished(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("taro", arg("onProfileFinishedNDK", 0));
		assertEquals(2, arg("onProfileFinishedNDK", 1));
		// The server now stores the name under this device's uid.
		assertEquals("taro", GameServer.Profiles.name(Utils.getUIDNDK()));
		assertNull(one(ProfileView.class));

		GameActivity.startProfileEdit("taro", 2, ProfileView.MdNameOnly);
		Game.tick(200);
		one(EditText.class).setText("jiro");	// no Enter: confirm checks the edited name first
		tap(buttons().get(0));
		// The first tap only rechecks the edited name and stays on the input screen.
		Game.tick(200);
		assertFalse(shows("S:cnfAsBelow"));
		Game.until(() -> buttons().get(0).isEnabled());
		tap(buttons().get(0));
		Game.until(() -> shows("S:cnfAsBelow"));
		assertTrue(all(TextView.class).stream().anyMatch(t -> "jiro".equals(t.getText().toString())));
		// The second button here is fix, which returns to input, where the same position is
		// cancel.
		tap(buttons().get(1));	// fix
		Game.tick(200);
		tap(buttons().get(1));
		Game.tick(200);
		// The second tap, on cancel, reports one cancel.
		assertEquals(1, Journal.count("onProfileCanceledNDK"));
	}

	@Test
	public void profileEditorWarnsOfNamesTheServerRefusesAndIgnoresAProfileSetBefore() {
		Game.launch();
		// Another uid already holds jiro, so that name is reported as used.
		GameServer.Profiles.put("someone", "jiro", 1);
		GameActivity.startProfileEdit("", 1, ProfileView.MdAll);
		Game.tick(200);
		enterName("jiro");
		Game.until(() -> shows("S:ProfIpt/nmeUsed"));
		enterName("admin7");
		Game.until(() -> shows("S:ProfIpt/ngNme"));
		// After a refused name, confirm stays disabled.
		assertFalse(buttons().get(0).isEnabled());

		enterName("saburo");
		Game.until(() -> buttons().get(0).isEnabled());
		tap(buttons().get(0));
		Game.until(() -> shows("S:cnfAsBelow"));
		// The server gains a profile for this uid between confirm and finish.
		GameServer.Profiles.put(Utils.getUIDNDK(), "hanako", 2);
		tap(buttons().get(0));
		click(finished(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("hanako", arg("onProfileIgnoredNDK", 0));
		assertEquals(2, arg("onProfileIgnoredNDK", 1));
		// The engine is told the server's name and value through onProfileIgnoredNDK instead of a
		// finish.
		assertEquals(0, Journal.count("onProfileFinishedNDK"));
	}

	/**
	 * Opens the offerwall with 0 and presses its offer button.
	 */
	private static void tapOffer() {
		GameActivity.startOfferwall(0);
		Game.tick(200);
		// the dialog, the offer button, the cancel button
		all(one(OfferwallView.class), ImageView.class, new ArrayList<ImageView>()).get(1).performClick();
		Game.tick(200);
	}

	@Test
	public void offerwallChooserSeatsTheEnginesFirstNetworkAndEndsOnCancel() {
		Game.launch();
		tapOffer();
		// By default the network seated first is the one that asks getAppDriverParamNDK.
		assertEquals(1, Journal.count("getAppDriverParamNDK"));
		assertEquals(0, Journal.count("getCARewardParamNDK"));

		// A second launch starts over, as the counts below begin again at zero.
		Game.launch();
		// The seating string lists networks in order, and the first entry is the one used.
		EngineSettings.set("getOfferwallSeatingNDK", "CAReward,AppDriver");
		tapOffer();
		assertEquals(0, Journal.count("getAppDriverParamNDK"));
		assertEquals(1, Journal.count("getCARewardParamNDK"));
		Intent started = shadowOf(Game.activity()).getNextStartedActivity();
		// Pressing the offer starts that network's activity by class name.
		assertEquals("jp.co.CAReward_Media.CARMIntent", started.getComponent().getClassName());
		all(one(OfferwallView.class), ImageView.class, new ArrayList<ImageView>()).get(2).performClick();
		Game.tick(200);
		// The third image, cancel, ends the offerwall once and removes its view.
		assertEquals(1, Journal.count("onOfferwallEndNDK"));
		assertNull(one(OfferwallView.class));
	}
}
