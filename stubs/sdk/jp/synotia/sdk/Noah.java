// Stand-in for the Noah ad SDK's facade (jp.synotia.sdk.Noah), which no registry serves.
// It answers through the listeners the connected activity implements, on the UI thread: 900 success, 901 connection
// failure, 800 nothing to show, 903 closed. connect fails with no network, or when the app id or key is empty.
// What the Noah server holds for the app (banner, banner wall, offers, rewards) is in the public fields, which a test
// may set; what the SDK would send to it is kept, in order, in calls().
package jp.synotia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Noah {
	public static final String ACTION_OFFER = "jp.synotia.sdk.action.OFFER";
	public static final String ACTION_BANNER_WALL = "jp.synotia.sdk.action.BANNER_WALL";

	public interface OnBannerListener { void onBanner(int result); }
	public interface OnBannerViewListener { void onBannerView(int result, View bannerView); }
	public interface OnConnectedListener { void onConnect(int result); }
	public interface OnCommittedListener { void onCommit(int result, String actionId); }
	public interface OnGUIDListener { void onGUID(int result); }
	public interface OnReviewListener { void onReview(int result); }
	public interface OnDeletedListener { void onDelete(int result); }
	public interface OnRewardViewListener { void onRewardView(int result, View rewardView); }
	public interface On15minutesListener { void on15minutes(); }

	/** the Noah server's state for this app */
	public static boolean banner = true;
	public static boolean bannerWall = false;
	public static boolean offer = false;
	public static boolean newOffer = false;
	public static int rewardNum = 0;

	private static final List<String> calls_ = Collections.synchronizedList(new ArrayList<String>());
	private static Activity activity_;
	private static boolean connected_;
	private static String noahId_;
	private static String guid_ = "";

	public static void setDebugMode(boolean debug) {
	}

	public static void setOfferWebViewOrientation(int orientation) {
	}

	public static void connect(Activity activity, String appId, String key, int mode) {
		calls_.add("connect " + appId);
		activity_ = activity;
		NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		connected_ = network != null && network.isConnected() && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(key);
		noahId_ = connected_ ? UUID.nameUUIDFromBytes((activity.getPackageName() + ":" + appId + ":" + key).getBytes()).toString() : null;
		final int result = connected_ ? 900 : 901;
		answer(OnConnectedListener.class, new Runnable() {
			public void run() { ((OnConnectedListener) activity_).onConnect(result); }
		});
	}

	public static boolean isConnect() {
		return connected_;
	}

	/** the session ends with the activity's pause */
	public static void onPause() {
		connected_ = false;
	}

	public static void commit(final String actionId) {
		calls_.add("commit " + actionId);
		final int result = connected_ ? 900 : 901;
		answer(OnCommittedListener.class, new Runnable() {
			public void run() { ((OnCommittedListener) activity_).onCommit(result, actionId); }
		});
	}

	public static void setGUID(String guid) {
		calls_.add("guid " + guid);
		guid_ = guid;
		final int result = connected_ ? 900 : 901;
		answer(OnGUIDListener.class, new Runnable() {
			public void run() { ((OnGUIDListener) activity_).onGUID(result); }
		});
	}

	public static String getGameUserId() {
		return guid_;
	}

	public static String getNoahID() {
		return connected_ ? noahId_ : null;
	}

	public static boolean getBannerFlag() {
		return connected_ && banner;
	}

	public static void setBannerEffect(int effect) {
	}

	/** a blank banner view ("Noah banner"); none (800) when the server has no banner */
	public static View getBanner(int type) {
		final View view = getBannerFlag() ? blank("Noah banner") : null;
		final int result = view != null ? 900 : 800;
		answer(OnBannerViewListener.class, new Runnable() {
			public void run() { ((OnBannerViewListener) activity_).onBannerView(result, view); }
		});
		answer(OnBannerListener.class, new Runnable() {
			public void run() { ((OnBannerListener) activity_).onBanner(result); }
		});
		return view;
	}

	public static void closeBanner() {
	}

	/** the review dialog closes (903); 901 without a connection */
	public static void showReviewDialog() {
		calls_.add("review");
		final int result = connected_ ? 903 : 901;
		answer(OnReviewListener.class, new Runnable() {
			public void run() { ((OnReviewListener) activity_).onReview(result); }
		});
	}

	public static int getRewardNum() {
		return connected_ ? rewardNum : 0;
	}

	public static void setRewardEffect(int effect) {
	}

	/** a blank reward view ("Noah reward"), when rewards wait */
	public static void getRewardView() {
		if (getRewardNum() <= 0) {
			return;
		}
		final View view = blank("Noah reward");
		answer(OnRewardViewListener.class, new Runnable() {
			public void run() { ((OnRewardViewListener) activity_).onRewardView(900, view); }
		});
	}

	public static boolean hasNewOffer() {
		return connected_ && newOffer;
	}

	public static boolean getBannerWallFlag() {
		return connected_ && bannerWall;
	}

	public static boolean getOfferFlag() {
		return connected_ && offer;
	}

	public static Intent getOfferIntent(String uid, int orientation) {
		if (!getOfferFlag()) {
			return null;
		}
		return new Intent(ACTION_OFFER).setPackage(activity_.getPackageName()).putExtra("uid", uid).putExtra("orientation", orientation);
	}

	public static Intent getBannerWallIntent(int orientation) {
		if (!getBannerWallFlag()) {
			return null;
		}
		return new Intent(ACTION_BANNER_WALL).setPackage(activity_.getPackageName()).putExtra("orientation", orientation);
	}

	/** what went to the Noah server, oldest first */
	public static List<String> calls() {
		return calls_;
	}

	/** a fresh server state and session, as a fresh start of the app would have */
	public static void reset() {
		banner = true;
		bannerWall = false;
		offer = false;
		newOffer = false;
		rewardNum = 0;
		calls_.clear();
		activity_ = null;
		connected_ = false;
		guid_ = "";
	}

	/** a blank view, described for accessibility */
	private static View blank(String description) {
		View view = new View(activity_);
		view.setContentDescription(description);
		return view;
	}

	private static void answer(Class<?> listener, Runnable callback) {
		if (listener.isInstance(activity_)) {
			new Handler(Looper.getMainLooper()).post(callback);
		}
	}
}
