/*
 * Static entry points for the SDK. Each method forwards its arguments unchanged to the shared
 * object returned by AppDriver.getInstance(). The class keeps no state of its own beyond public
 * constants. The setup variants and the offer-wall calls take a media ID and an identifier, while
 * the cross-wall and interstitial calls take a cross media ID and, optionally, an orientation
 * string.
 */
package net.jalnedor.appdriver.sdk;

import android.app.Activity;
import android.widget.FrameLayout;

import net.jalnedor.appdriver.sdk.compress.AppDriver;

public final class ADAService {
	/**
	 * Mode values for ADAServiceOption.setMode. MODE_REWORD is the option's default.
	 */
	public static final int MODE_REWORD = 0;
	public static final int MODE_PROMOTION = 1;
	public static final int MODE_GYRO = 2;

	/**
	 * Orientation strings for the oriented cross-wall and interstitial calls. InterstitialRequest
	 * matches these exactly and rejects any other value, including null.
	 */
	public static final String REWARD_LANDSCAPE = "landscape";
	public static final String REWARD_PORTRAIT = "portrait";

	/**
	 * Result codes for the reward activity. The request code below is a mutable static, so
	 * reassigning it affects every later read in the process.
	 */
	public static final int REWARD_ACTIVITY_FAILD = 0;
	public static final int REWARD_ACTIVITY_SUCCESS = 1;
	public static int REWARD_ACTIVITY_REQUEST_CODE = 8595;

	public static void setup(Activity activity, int media_id, String identifier) {
		AppDriver.getInstance().start(activity, media_id, identifier);
	}

	/**
	 * Same as the three-argument setup, but also passes an ADAServiceOption carrying mode,
	 * identifier, verbose flag and refresh time.
	 */
	public static void setup(Activity activity, int media_id, String identifier, ADAServiceOption option) {
		AppDriver.getInstance().startWithOption(activity, media_id, identifier, option);
	}

	/**
	 * Sandbox variants mirror the two setup overloads but call the start methods with InSandbox in
	 * their names.
	 */
	public static void setupInSandbox(Activity activity, int media_id, String identifier) {
		AppDriver.getInstance().startInSandbox(activity, media_id, identifier);
	}

	public static void setupInSandbox(Activity activity, int media_id, String identifier, ADAServiceOption option) {
		AppDriver.getInstance().startInSandboxWithOption(activity, media_id, identifier, option);
	}

	public static void achieve(Activity activity, String identifier) {
		AppDriver.getInstance().requestAction(activity, identifier);
	}

	/**
	 * The two childAchieve overloads reach different AppDriver methods: requestActionWithThanks
	 * without data, and requestActionWithData when a data string is given.
	 */
	public static void childAchieve(Activity activity, String identifier) {
		AppDriver.getInstance().requestActionWithThanks(activity, identifier);
	}

	public static void childAchieve(Activity activity, String identifier, String data) {
		AppDriver.getInstance().requestActionWithData(activity, identifier, data);
	}

	public static void monthlyIn(Activity activity, String identifier) {
		AppDriver.getInstance().requestMonthlyIn(activity, identifier);
	}

	public static void monthlyOut(Activity activity, String identifier) {
		AppDriver.getInstance().requestMonthlyOut(activity, identifier);
	}

	public static void multiAchieve(Activity activity) {
		AppDriver.getInstance().requestMultiAchieve(activity);
	}

	public static void payInApp(Activity activity, String productIdentifier, String productName, float value, int quantity, String unit) {
		AppDriver.getInstance().requestPurchase(activity, productIdentifier, productName, value, quantity, unit);
	}

	public static void executeDirectClick(Activity activity, int media_id, String identifier, int campaign_id) {
		AppDriver.getInstance().clickCampaign(activity, media_id, identifier, campaign_id);
	}

	public static void openOfferWall(Activity activity, int media_id, String identifier) {
		AppDriver.getInstance().openOfferWall(activity, media_id, identifier);
	}

	/**
	 * Unlike openOfferWall, this returns the offer-wall view as a FrameLayout for the caller to
	 * place in its own layout.
	 */
	public static FrameLayout getOfferWallLayout(Activity activity, int media_id, String identifier) {
		return AppDriver.getInstance().openOfferWallView(activity, media_id, identifier);
	}

	public static void openOfferWallItemOption(Activity activity, int media_id, String identifier, String item_identifier, int item_price, String item_name, String item_image) {
		AppDriver.getInstance().openOfferWallForItem(activity, media_id, identifier, item_identifier, item_price, item_name, item_image);
	}

	/**
	 * Routed to retrieveCampaign rather than to an offer-wall method.
	 */
	public static void openOfferWallDetail(Activity activity, int media_id, String identifier, int campaign_id) {
		AppDriver.getInstance().retrieveCampaign(activity, media_id, identifier, campaign_id);
	}

	public static void openCrossWall(Activity activity, int cross_media_id) {
		AppDriver.getInstance().showCrossWall(activity, cross_media_id);
	}

	/**
	 * The orientation overloads expect REWARD_LANDSCAPE or REWARD_PORTRAIT.
	 */
	public static void openCrossWall(Activity activity, int cross_media_id, String orientation) {
		AppDriver.getInstance().showCrossWallOriented(activity, cross_media_id, orientation);
	}

	public static void openInterstitial(Activity activity, int cross_media_id) {
		AppDriver.getInstance().showInterstitial(activity, cross_media_id);
	}

	public static void openInterstitial(Activity activity, int cross_media_id, String orientation) {
		AppDriver.getInstance().showInterstitialOriented(activity, cross_media_id, orientation);
	}
}
