// Stands in for the native engine (libgame): GameActivity's native methods. Each call goes to the Journal.
package jp.co.obranix.host;

import android.content.res.AssetManager;

import java.nio.charset.StandardCharsets;

import jp.co.obranix.framework.GameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
	@Implementation protected static void onCreateNDK(byte[] path, byte[] osVersion, byte[] model, AssetManager assetManager) { Journal.record("onCreateNDK", path, osVersion, model, assetManager); }
	@Implementation protected static void onStartNDK(int width, int height) { Journal.record("onStartNDK", width, height); }
	@Implementation protected static void onTouchDownNDK(int identifier, int x, int y) { Journal.record("onTouchDownNDK", identifier, x, y); }
	@Implementation protected static void onTouchUpNDK(int identifier, int x, int y) { Journal.record("onTouchUpNDK", identifier, x, y); }
	@Implementation protected static void onTouchMoveNDK(int identifier, int x, int y) { Journal.record("onTouchMoveNDK", identifier, x, y); }
	@Implementation protected static void onKeyUpNDK(int keyCode) { Journal.record("onKeyUpNDK", keyCode); }
	@Implementation protected static void onKeyDownNDK(int keyCode) { Journal.record("onKeyDownNDK", keyCode); }
	@Implementation protected static void onUITimerNDK() { Journal.record("onUITimerNDK"); }
	@Implementation protected static void onResumeNDK(byte[] linkParameter) { Journal.record("onResumeNDK", linkParameter); }
	@Implementation protected static void onSuspendNDK() { Journal.record("onSuspendNDK"); }
	@Implementation protected static void onEndNDK() { Journal.record("onEndNDK"); }
	@Implementation protected static void onDestroyNDK() { Journal.record("onDestroyNDK"); }
	@Implementation protected static void onImeFinishedNDK(byte[] msg) { Journal.record("onImeFinishedNDK", msg); }
	@Implementation protected static void onImeCanceledNDK() { Journal.record("onImeCanceledNDK"); }
	@Implementation protected static void onFinishVideo() { Journal.record("onFinishVideo"); }
	@Implementation protected static void onDialogNoNDK() { Journal.record("onDialogNoNDK"); }
	@Implementation protected static void onDialogYesNDK() { Journal.record("onDialogYesNDK"); }
	@Implementation protected static void onProfileIgnoredNDK(byte[] name, int gender) { Journal.record("onProfileIgnoredNDK", name, gender); }
	@Implementation protected static void onProfileFinishedNDK(byte[] name, int gender) { Journal.record("onProfileFinishedNDK", name, gender); }
	@Implementation protected static void onProfileCanceledNDK() { Journal.record("onProfileCanceledNDK"); }
	@Implementation protected static void onAccountChoosenNDK(byte[] uid) { Journal.record("onAccountChoosenNDK", uid); }
	@Implementation protected static void onAccountCanceledNDK() { Journal.record("onAccountCanceledNDK"); }
	@Implementation protected static void onBrowserClosedNDK(byte[] resultWeb, byte[] inAppParam, byte[] cookie) { Journal.record("onBrowserClosedNDK", resultWeb, inAppParam, cookie); }
	@Implementation protected static void onIABFinished(int code, int money) { Journal.record("onIABFinished", code, money); }
	@Implementation protected static void onUpdateGyro(float longitudinal, float latitudinal, float rotationAngle) { Journal.record("onUpdateGyro", longitudinal, latitudinal, rotationAngle); }
	@Implementation protected static void setEnableGyro(boolean enabled) { Journal.record("setEnableGyro", enabled); }
	@Implementation protected static void updateGlobalPositoinNDK(float longitude, float latitude) { Journal.record("updateGlobalPositoinNDK", longitude, latitude); }
	@Implementation protected static void registerIdNDK(byte[] regId) { Journal.record("registerIdNDK", regId); }
	@Implementation protected static void notifyLocationErrorNDK(int rc) { Journal.record("notifyLocationErrorNDK", rc); }
	@Implementation protected static void sendCheatDeviceReport(boolean isCheat) { Journal.record("sendCheatDeviceReport", isCheat); }
	@Implementation protected static void onOfferwallEndNDK() { Journal.record("onOfferwallEndNDK"); }
	@Implementation protected static void notifyNoahState(boolean isAvailable, boolean isReady, boolean isBannerWallReady, boolean isNoticeOfferWall) { Journal.record("notifyNoahState", isAvailable, isReady, isBannerWallReady, isNoticeOfferWall); }
	@Implementation protected static void notifyNoahRewardNum(int numOfReward) { Journal.record("notifyNoahRewardNum", numOfReward); }
	@Implementation protected static void notifyNewNoahOffer(boolean newAvailable) { Journal.record("notifyNewNoahOffer", newAvailable); }
	@Implementation protected static void setNoahPassId(byte[] id) { Journal.record("setNoahPassId", id); }
	@Implementation protected static void finishNoahPassBannerNDK(int result) { Journal.record("finishNoahPassBannerNDK", result); }
	@Implementation protected static void finishNoahPassReviewNDK() { Journal.record("finishNoahPassReviewNDK"); }
	@Implementation protected static void finishNoahPassShowingRewardVideoNDK(boolean isSuccess) { Journal.record("finishNoahPassShowingRewardVideoNDK", isSuccess); }

	// the engine's answers come from its settings
	@Implementation
	protected static String[] getAppDriverParamNDK() {
		Journal.record("getAppDriverParamNDK");
		return EngineSettings.list("getAppDriverParamNDK");
	}

	@Implementation
	protected static String[] getCARewardParamNDK() {
		Journal.record("getCARewardParamNDK");
		return EngineSettings.list("getCARewardParamNDK");
	}

	@Implementation
	protected static boolean isNoahPassDebugMode() {
		Journal.record("isNoahPassDebugMode");
		return Boolean.parseBoolean(EngineSettings.get("isNoahPassDebugMode"));
	}

	// the input filters hand the text back unchanged
	@Implementation
	protected static String inputFilterNDK(byte[] text) {
		Journal.record("inputFilterNDK", text);
		return new String(text, StandardCharsets.UTF_8);
	}

	@Implementation
	protected static String inputableFilterNDK(byte[] text) {
		Journal.record("inputableFilterNDK", text);
		return new String(text, StandardCharsets.UTF_8);
	}

	@Implementation
	protected static String nameLengthFilterNDK(byte[] name) {
		Journal.record("nameLengthFilterNDK", name);
		return new String(name, StandardCharsets.UTF_8);
	}
}
