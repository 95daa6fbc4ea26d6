/*
 * Hosts a native game engine inside one Android activity and connects it to platform services: GL
 * rendering, touch and key input, text entry, an embedded browser, dialogs, offer walls, ads,
 * in-app billing, GPS, the rotation sensor and vibration. Static helpers such as purchase or
 * openBrowser, and several SDK callbacks, wrap a request in a UIEvent and post it to EventQueue. A
 * Handler tick on the main thread (run) moves those events into uiQ_, and execUIRequest dispatches
 * them in order before letting AudioPlayer and the native side do their periodic work. onResume
 * starts the tick and queues a resume event that completes only once the screen is unlocked and in
 * the required orientation; onPause flushes the queue, detaches the overlay views and stops the
 * tick. Billing is a state machine in iabState_: the server exchange runs on a worker thread and
 * consumption runs back on the main thread.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.partytrack.sdk.Track;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import jp.co.CAReward_Ack.CARAdIdManager;
import jp.co.CAReward_Media.CARMIntent;
import jp.co.cyberagent.adteck.SDK;
import jp.co.obranix.framework.crypto.AES;
import jp.co.obranix.framework.iab.IabBroadcastReceiver;
import jp.co.obranix.framework.iab.IabHelper;
import jp.co.obranix.framework.iab.IabHelper.OnConsumeMultiFinishedListener;
import jp.co.obranix.framework.iab.IabHelper.OnIabPurchaseFinishedListener;
import jp.co.obranix.framework.iab.IabHelper.QueryInventoryFinishedListener;
import jp.co.obranix.framework.iab.IabResult;
import jp.co.obranix.framework.iab.Inventory;
import jp.co.obranix.framework.iab.Purchase;
import jp.synotia.sdk.Noah;
import jp.synotia.sdk.NoahGlossom;

import net.jalnedor.appdriver.sdk.ADAService;

import org.json.JSONObject;

public class GameActivity extends Activity implements Runnable,
	Noah.OnBannerListener,
	Noah.OnBannerViewListener,
	Noah.OnConnectedListener,
	Noah.OnCommittedListener,
	Noah.OnGUIDListener,
	Noah.OnReviewListener,
	Noah.OnDeletedListener,
	Noah.OnRewardViewListener,
	Noah.On15minutesListener
{	
	/**
	 * Pointer ids at or above this are ignored by onTouchEvent; touchs_ holds an x,y pair per id,
	 * so it has 40 slots.
	 */
	private final static int MaxInputNum = 20;
	/**
	 * Tick period in ms while the game isn't running. It is also the divisor that turns
	 * resumeWaitInterval_ into a tick count: 500 / 66 = 7.
	 */
	private final static int IntervalAtSleep = 66;
	/**
	 * Values carried in UIEvent.result by glossomAdsListener; only GlossomAdsResultSuccess becomes
	 * true in finishNoahPassShowingRewardVideoNDK.
	 */
	private final static int GlossomAdsResultFailed = 0;
	private final static int GlossomAdsResultSuccess = 1;
	/**
	 * Codes passed to notifyLocationErrorNDK. GpsRcError is used for provider OUT_OF_SERVICE or a
	 * failed request, GpsRcNoPermission when neither the network nor the GPS provider is enabled,
	 * and GpsRcDebugMode when the mock-location setting is 1.
	 */
	private final static int GpsRcNone = 0;
	private final static int GpsRcError = 1;
	private final static int GpsRcNoPermission = 2;
	private final static int GpsRcDebugMode = 3;
	private final static int GpsStIdle = 0;
	private final static int GpsStPrepare = 1;
	private final static int GpsStRunning = 2;
	private final static int GpsStFinished = 3;
	private final static int GpsStError = 4;
	/**
	 * inputMode values are forwarded to InputTextView.start unchanged; of the display modes, only
	 * InputTextDisplayModePassword is tested, in the TypeInputTextLaunch branch, where it becomes
	 * the password flag.
	 */
	private final static int InputTextInputModeNumber = 0;
	private final static int InputTextInputModeAlphabet = 1;
	private final static int InputTextInputModeKana = 2;
	private final static int InputTextDisplayModeAny = 0;
	private final static int InputTextDisplayModePassword = 1;
	/**
	 * Results sent to finishNoahPassBannerNDK. Finished is sent only from onBanner's 903 case
	 * while RootActivity.isRunning; Error is sent when a banner can't be shown or closes with the
	 * other listed codes.
	 */
	private final static int NoahPassBannerFinished = 2;
	private final static int NoahPassBannerError = 3;

	/**
	 * Result codes handed to native onIABFinished. exchangeMoney yields Success, Error,
	 * NetworkError (no body with HTTP 200) or ServerError (a result outside 0 and 1). The purchase
	 * listener adds Canceled, and a purchase that finds an unconsumed item reports Purchasing.
	 */
	static final int IABResultCodeSuccess = 0;
	static final int IABResultCodeError = 1;
	static final int IABResultCodeCanceled = 2;
	static final int IABResultCodeNoPermission = 3;
	static final int IABResultCodePurchasing = 4;
	static final int IABResultCodeProductError = 5;
	static final int IABResultCodeNetworkError = 6;
	static final int IABResultCodeServerError = 7;

	/**
	 * The live instance: set early in onCreate and cleared at the end of onFinished. onKeyDown and
	 * onKeyUp swallow keys while it is null, and the static launchers reach the activity through
	 * it.
	 */
	private static GameActivity activity_;
	/**
	 * Optional hooks that receive each lifecycle call. Every call is wrapped in its own catch, so
	 * a throwing controller doesn't abort the activity's own handling.
	 */
	private static GameController gameController_;
	/**
	 * Passed to onResumeNDK as bytes at each completed resume and reset to empty in onPause, so a
	 * value set before a resume is delivered once.
	 */
	public static String linkParameter = "";
	
	/**
	 * Layout actually applied to inputText_. inputTextLoc_ keeps the requested x, y, w, h, where a
	 * width or height of zero or less means the full GL size.
	 */
	private final RelativeLayout.LayoutParams inputTextParam_ = new RelativeLayout.LayoutParams(0, 0);
	private boolean inputTextVisible_ = true;
	private int inputTextFontSize_ = 24;
	private final int[] inputTextLoc_ = new int[4];
	/**
	 * Same split as for the input text: browserLoc_ holds the request, and browserParam_ the
	 * resolved layout with non-positive sizes replaced by the GL size.
	 */
	private final RelativeLayout.LayoutParams browserParam_ = new RelativeLayout.LayoutParams(0, 0);
	private final int[] browserLoc_ = new int[4];
	private final RelativeLayout.LayoutParams offerwallParam_ = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	private final RelativeLayout.LayoutParams chooseAccountParam_ = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	private final RelativeLayout.LayoutParams profileParam_ = new RelativeLayout.LayoutParams(0, 0);
	private final RelativeLayout.LayoutParams dialogParam_ = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	private final RelativeLayout.LayoutParams indicatorParam_ = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	/**
	 * Created in onCreate and nulled in onFinished. The reward popup layout fills layout_ and
	 * holds the SDK's view at its wrapped size in the top-left corner.
	 */
	private RelativeLayout.LayoutParams npRewardLayoutParam_;
	private RelativeLayout.LayoutParams npRewardViewParam_;

	private RelativeLayout layout_;
	private ImageView orientationView_;
	private Bitmap orientationImage_;
	/**
	 * Starts true. A failed load of orientation.png sets it false for the rest of the instance, so
	 * later orientation mismatches neither retry the load nor show an empty overlay.
	 */
	private boolean isExistOrientationImage_;
	private GLView gl_;
	private LocationManager locationmanager_;
	private LocationListener locationListener_;
	/**
	 * Whether the game wants location updates. The TypeResume branch re-requests them when it is
	 * set, and notifyLocationError clears it.
	 */
	private boolean isHandlingLocation_;
	private InputTextView inputText_;
	private BrowserView browser_;
	private UIDialog dialog_;
	private Indicator indicator_;
	private OfferwallView offerwall_;
	private AccountDialog chooseAccount_;
	private ProfileView profile_;
	private SensorEventListener gyroSensorListener_;
	private SensorManager sensorManager_;
	/**
	 * Tracks whether the game asked for the sensor, not whether a listener is registered.
	 * onSuspendGyro unregisters without clearing it, so onResumeGyro can register again.
	 */
	private boolean isRunningGyro_;
	private RelativeLayout bannerParentLayout_;
	private LinearLayout bannerChildLayout_;
	/**
	 * True while the game wants a banner. onPause detaches the banner but leaves this set, so
	 * onConnect rebuilds it after the next resume.
	 */
	private boolean isShownBanner_;
	private boolean isShownReview_;
	/**
	 * Wall-clock deadline, 3 s after onRewardView attaches a view; execUIRequest removes the view
	 * on the first tick after it passes.
	 */
	private long npRewardViewLimitTime_;
	private RelativeLayout npRewardLayout_;
	private View npRewardView_;
	
	/**
	 * Chosen by getBannerTypeId when the game shows a banner, and reused when onConnect rebuilds
	 * it.
	 */
	private int bannerType_;
	/**
	 * Count of reconnect or recommit attempts since the last success. onConnect and onCommit retry
	 * while it is below 3, so one run of failures gets at most three extra attempts.
	 */
	private int noahRetry_;
	private String noahAppId_ = "";
	private String noahKey_ = "";
	private boolean isSupportedNoahSDK_ = true;
	private String noahGUID_ = "";
	private String glossomAdsAppId_ = "";
	/**
	 * Split from the comma-separated SDK:NP:GA:zoneId value. split with limit 0 drops trailing
	 * empty strings, so "a,b," becomes [a, b].
	 */
	private List<String> glossomAdsZoneIds_ = new ArrayList<>();
	/**
	 * Zones the SDK reports as ready. The availability listener and isAvailableShowRewardVideo
	 * access it under the GameActivity.class lock.
	 */
	private Set<String> availableGlossomAdsZoneIds = new HashSet<>();
	/**
	 * Runs when a reward video attempt ends. An unshown attempt forces failure; then the combined
	 * outcome, which the reward listener in onCreate can also lower, is posted as
	 * TypeNoahRewardVideoResult for the tick to report.
	 */
	private NoahGlossom.AdListener glossomAdsListener = new NoahGlossom.AdListener() {
		@Override
		public void onAdStarted(String zoneId) {
		}
		@Override
		public void onAttemptFinished(String zoneId, boolean shown) {
			if (!shown) {
				glossomAdsResult_ = false;
			}
			UIEvent e = new UIEvent(UIEvent.TypeNoahRewardVideoResult);
			e.result = (glossomAdsResult_ ? GlossomAdsResultSuccess : GlossomAdsResultFailed);
			EventQueue.postUIEvent(e);
		}
	};
	/**
	 * Set when a video starts and cleared only when its result event is handled. While it is set,
	 * further show requests fail at once.
	 */
	private boolean isPlayingGlossomAds_ = false;
	private boolean glossomAdsResult_ = false;
	
	/**
	 * These flags record which overlay the game has open. onPause detaches the views but keeps the
	 * flags, and the TypeResume branch re-attaches and resumes each flagged view.
	 */
	private boolean nowInputingText_;
	private boolean nowBrowsing_;
	private boolean hasOfferwall;
	
	private boolean nowChoosingAccounting_;
	private boolean nowProfileEditting_;
	private boolean hasDialog_;
	private boolean hasIndicator_;
	
	private boolean useLibGcm_ = false;
	/**
	 * Push-messaging client and registration id. regId_ stays empty until a register call returns
	 * one, and only a non-empty id is passed to registerIdNDK.
	 */
	private GoogleCloudMessaging gcm_ = null;
	private String senderId_ = "";
	private String regId_ = "";
	
	/**
	 * Marks pointer ids whose down reached native code. Moves and ups for unmarked ids are
	 * dropped, so native code never gets an up without a matching down.
	 */
	private final boolean[] enableTouchIds_ = new boolean[MaxInputNum];
	private final float[] touchs_ = new float[MaxInputNum * 2];
	/**
	 * Bound to the thread that constructs the activity, the main thread, so run and the consume
	 * requests posted from exchangeMoney execute there.
	 */
	private final Handler handler_ = new Handler();
	/**
	 * Tick period in ms while running. setUIInterval changes it and clamps it to at least 1.
	 */
	private int intervalAtAlive_ = 66;
	private boolean isRunning_;
	private boolean isInitedUI_;
	private boolean isInitedGL_;
	/**
	 * Ticks still to wait before a resume may start. It is reset to 7 on every tick the UI is
	 * unusable and counts down once it is usable.
	 */
	private int resumeWaitCnt_;
	private int resumeWaitInterval_ = 500;
	/**
	 * Either ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT after onCreate. TypeResume waits for
	 * the configuration to match it, and the SDK intents get 0 for portrait and 1 otherwise.
	 */
	private int enableOrientation_;
	/**
	 * Local queue that outlives a tick. An unfinished TypeResume stays at its head, so every later
	 * event waits behind it.
	 */
	private final Queue<UIEvent> uiQ_ = new LinkedList<>();
	
	/**
	 * shownKillDialog_ keeps the dialog from being built a second time; the dialog can't be
	 * cancelled and its button finishes the activity.
	 */
	private AlertDialog killDialog_;
	private boolean shownKillDialog_;
	/**
	 * Set when an external activity is launched. The next completed resume clears them and posts
	 * TypeOfferwallEnd or calls onFinishVideo.
	 */
	private boolean wentToOfferwall_;
	private boolean wentToVideo_;

	// 課金
	private IabBroadcastReceiver iabBroadcastReceiver_;
	private IabHelper iabHelper_;
	/**
	 * Request code for the purchase flow, derived from the package name in onCreateIAB.
	 */
	private int iabRequestId_;
	/**
	 * None moves to Initializing on TypeIABPrepare, then to Enable or Disable from setup. Enable
	 * moves to Running while an inventory query or purchase is in flight, and back to Enable on
	 * TypeIABEnabled or TypeIABFinished.
	 */
	private int iabState_;
	private int IABStateNone = 0;
	private int IABStateInitializing = 1;
	private int IABStateEnable = 2;
	private int IABStateRunning = 3;
	private int IABStateDisable = 4;
	/**
	 * Balance from the last successful server exchange. It is reset to -1 when a purchase starts
	 * and passed to onIABFinished with the result.
	 */
	private int lastMoney_ = -1;

	static {
		// ライブラリのロード
		try {
			// A load failure is swallowed here. The first native call then throws
			// UnsatisfiedLinkError, which onCreate's outer catch turns into finish().
			System.loadLibrary("game");
		} catch (Throwable e) {
		}
	}

	public static GameActivity getInstance() {
		return activity_;
	}
	
	/**
	 * Static, so it outlives activity instances; it must be set before onCreate for the controller
	 * to receive onCreate.
	 */
	public static void setGameController(GameController gameController) {
		gameController_ = gameController;
	}
	
	
	/**
	 * Builds everything the tick loop needs before any event runs. It registers this instance,
	 * fixes the orientation, starts the native side, billing, the layouts and every overlay view,
	 * then configures the ad SDKs. A throw in that block finishes the activity and skips the
	 * location setup and the controller's onCreate; the second block is best effort.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// RootActivity を終了させる
		if (RootActivity.instance != null) {
			RootActivity.instance.finish();
		}
		
		try {
			// Set before anything else in this block, so code run below can already reach this
			// instance through getInstance.
			activity_ = this;
			
			Utils.onStart(this);
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// Defaults to landscape. The manifest entry for this activity switches it to portrait
			// only when its screenOrientation is exactly SCREEN_ORIENTATION_PORTRAIT, and a lookup
			// failure keeps landscape.
			enableOrientation_ = Configuration.ORIENTATION_LANDSCAPE;
			try {
				PackageManager packageManager = this.getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(
						this.getPackageName(), PackageManager.GET_ACTIVITIES);
				for (ActivityInfo ai : packageInfo.activities) {
					if (ai.name.equals(this.getLocalClassName())) {
						if (ai.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
							enableOrientation_ = Configuration.ORIENTATION_PORTRAIT;
						} else {
							enableOrientation_ = Configuration.ORIENTATION_LANDSCAPE;
						}
						break;
					}
				}
			} catch (Throwable e) {
			}
			setRequestedOrientation(enableOrientation_ == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			// Native code gets the files directory with a trailing slash, so ".../files" becomes
			// ".../files/".
			String path = getFilesDir().toString();
			if (!path.isEmpty() && path.charAt(path.length() - 1) != '/') {
				path += "/";
			}
			String osVer = Build.VERSION.RELEASE;
			String model = Build.MODEL;
			// Strings reach native code as bytes in the platform default charset, as in the other
			// NDK calls here.
			onCreateNDK(path.getBytes(), osVer.getBytes(), model.getBytes(), getAssets());
			
			// google cloud messaging
			try {
				Resources r = getResources();
				// The sender id comes from a string resource looked up by name. getIdentifier
				// returns 0 when the resource doesn't exist, which leaves senderId_ empty and
				// skips push registration.
				int id = r.getIdentifier("LEMURIA_GCM_SENDERID", "string", getPackageName());
				if (id != 0) {
					senderId_ = r.getString(id);
				}
				
				if (!senderId_.isEmpty()) {
					gcm_ = GoogleCloudMessaging.getInstance(this);
					
					if (null != gcm_) {
						// This first register call runs on the main thread. If it throws or
						// returns nothing, regId_ stays empty and the block below falls back to
						// registerInBackground.
						regId_ = gcm_.register(senderId_);
					}
				}
			} catch (Throwable e) {
			}
			try {
				if (!senderId_.isEmpty()) {
					if (!regId_.isEmpty()) {
						registerIdNDK(regId_.getBytes());
					} else {
						registerInBackground();
					}
				}
			} catch (Throwable e) {
			}

			// 音関連初期化
			boolean isSyncBgm = false;
			boolean isSyncSe = false;
			try {
				// Sync mode is enabled only when the setting equals "sync" ignoring case; a
				// missing value or a throw leaves both flags false.
				isSyncBgm = Utils.getSystemString("SYS:BGM").toLowerCase().equals("sync");
				isSyncSe = Utils.getSystemString("SYS:SE").toLowerCase().equals("sync");
			} catch (Throwable e) {
			}
			AudioPlayer.onLoad(isSyncBgm, isSyncSe);
			
			// Discards anything already queued, so events from before this onCreate aren't
			// dispatched to the new views.
			EventQueue.clear();
			// Must run before any IAB event is dispatched, because the IAB branches dereference
			// iabHelper_.
			onCreateIAB();
			
			// レイアウト初期化
			layout_ = new RelativeLayout(this);
			setContentView(layout_);
			
			// Noahリワードビュー
			npRewardLayout_ = new RelativeLayout(this);
			npRewardLayout_.setGravity(Gravity.LEFT | Gravity.TOP);
			npRewardLayoutParam_ = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			npRewardViewParam_ = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			// Noahバナービュー
			bannerParentLayout_ = new RelativeLayout(this);
			bannerChildLayout_ = new LinearLayout(this);

			// GL View
			orientationView_ = new ImageView(this);
			orientationImage_ = null;
			isExistOrientationImage_ = true;
			isRunning_ = false;
			// Each overlay view is created once here and reused. onPause and the finish events
			// only suspend or detach them, and onFinished destroys them.
			gl_ = new GLView(this);
			gl_.onCreate();
			
			inputText_ = new InputTextView(this);
			inputText_.onCreate();
			
			browser_ = new BrowserView(this);
			browser_.onCreate();

			offerwall_ = new OfferwallView(this);
			offerwall_.onCreate(enableOrientation_);

			chooseAccount_ = new AccountDialog(this);
			chooseAccount_.onCreate();

			profile_ = new ProfileView(this);
			profile_.onCreate();
			
			dialog_ = new UIDialog(this);
			dialog_.onCreate();
			
			indicator_ = new Indicator(this);
			indicator_.onCreate();

			onCreateGyro();
			
			/* noah pass SDK */
			noahGUID_ = "";
			Noah.setDebugMode(isNoahPassDebugMode());
			// Noah.connect is attempted on resume only from API 14 up.
			isSupportedNoahSDK_ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
			noahAppId_ = Utils.getSystemString("SDK:NP:appId");
			noahKey_ = Utils.getSystemString("SDK:NP:key");
			glossomAdsAppId_ = Utils.getSystemString("SDK:NP:GA:appId");
			glossomAdsZoneIds_ = Arrays.asList(Utils.getSystemString("SDK:NP:GA:zoneId").split(",", 0));
			isPlayingGlossomAds_ = false;
			NoahGlossom.configure(this, glossomAdsAppId_, glossomAdsZoneIds_);
			// Updates take the GameActivity.class lock, the same one isAvailableShowRewardVideo
			// uses.
			NoahGlossom.addAdAvailabilityListener(new NoahGlossom.AdAvailableListener() {
				@Override
				public void onAdAvailabilityChange(String zoneId, boolean available) {
					synchronized (GameActivity.class) {
						if (available) {
							availableGlossomAdsZoneIds.add(zoneId);
						} else {
							availableGlossomAdsZoneIds.remove(zoneId);
						}
					}
				}
			});
			// A failed reward clears glossomAdsResult_, which glossomAdsListener reads when the
			// attempt ends, so a shown video without a granted reward still reports failure.
			NoahGlossom.setRewardListener(new NoahGlossom.AdRewardListener() {
				@Override
				public void onReward(NoahGlossom.NoahGlossomAdReward reward) {
					if (!reward.isSuccess()) {
						glossomAdsResult_ = false;
					}
				}
			});
			// 0 means portrait and 1 otherwise, the same mapping used for the offer and
			// banner-wall intents.
			Noah.setOfferWebViewOrientation(enableOrientation_ == Configuration.ORIENTATION_PORTRAIT ? 0 : 1);
		} catch (Throwable e) {
			finish();
			return;
		}
		
		try {
			// GPS対応
			locationmanager_ = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			// Each fix is forwarded as float longitude and latitude, then requestGPS registers
			// again, which also re-checks the mock-location setting on every update.
			locationListener_ = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					updateGlobalPositoinNDK((float)location.getLongitude(), (float)location.getLatitude());
					requestGPS();
				}
				@Override
				public void onProviderDisabled(String provider) {
				}
				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					switch (status) {
					// Only OUT_OF_SERVICE is treated as an error; it stops updates and reports
					// GpsRcError.
					case LocationProvider.OUT_OF_SERVICE:
						notifyLocationError(GpsRcError);
						break;
					}
				}
				
			};
			isHandlingLocation_ = false;
			
			if (gameController_ != null) {
				gameController_.onCreate(savedInstanceState);
			}
		} catch (Throwable e) {
		}
	}

	@Override
	protected final void onDestroy() {
		// onFinished does the teardown, then the process is killed, so native state doesn't carry
		// over to a later launch.
		onFinished();
		super.onDestroy();
		
		// 確実に死ぬ
		try {
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Throwable e) {
		}
		
	}
	
	/**
	 * Called from onDestroy and from the TypeTerminate event. Teardown runs only while activity_
	 * is this instance and ends by clearing activity_, so a second call, or a call on an older
	 * instance, reaches only gameController_.onFinished. onEndNDK runs before the views go, and
	 * onDestroyNDK and Utils.onEnd run after billing is disposed.
	 */
	private final void onFinished() {
		try {
			if (gameController_ != null) {
				try {
					gameController_.onFinished();
				} catch (Throwable e) {
				}
			}

			if (activity_ == this) {
				// stopGyro only queues TypeStopGyro; onDestroyGyro then drops the listener
				// reference.
				stopGyro();
				onDestroyGyro();
				onEndNDK();
				AudioPlayer.onUnload();
				if (orientationView_ != null) {
					orientationView_.setImageBitmap(null);
					orientationView_ = null;
				}
				if (orientationImage_ != null) {
					orientationImage_.recycle();
					orientationImage_ = null;
				}
				if (gl_ != null) {
					gl_.onDestroy();
					gl_ = null;
				}
				if (inputText_ != null) {
					inputText_.onDestroy();
					inputText_ = null;
				}
				if (browser_ != null) {
					browser_.onDestroy();
					browser_ = null;
				}
				if (offerwall_ != null) {
					offerwall_.onDestroy();
					offerwall_ = null;
				}
				if (chooseAccount_ != null) {
					chooseAccount_.onDestroy();
					chooseAccount_ = null;
				}
				if (profile_ != null) {
					profile_.onDestroy();
					profile_ = null;
				}
				if (dialog_ != null) {
					dialog_.onDestroy();
					dialog_ = null;
				}
				if (indicator_ != null) {
					indicator_.onDestroy();
					indicator_ = null;
				}

				if (npRewardView_ != null) {
					if (npRewardLayout_ != null) {
						if (npRewardView_.getParent() == npRewardLayout_) {
							npRewardLayout_.removeView(npRewardView_);
						}
					}
				}
				npRewardView_ = null;
				npRewardLayoutParam_ = null;
				if (npRewardLayout_ != null) {
					if (layout_ != null) {
						if (npRewardLayout_.getParent() == layout_) {
							layout_.removeView(npRewardLayout_);
						}
					}
				}
				npRewardLayout_ = null;
				npRewardViewParam_ = null;

				isShownBanner_ = false;
				if (bannerChildLayout_ != null) {
					bannerChildLayout_.removeAllViews();
				}
				if (bannerParentLayout_ != null) {
					bannerParentLayout_.removeAllViews();
				}
				if (layout_ != null) {
					layout_.removeAllViews();
				}
				bannerChildLayout_ = null;
				bannerParentLayout_ = null;
				layout_ = null;
				isShownReview_ = false;
				noahRetry_ = 0;
				onDestroyIAB();
				onDestroyNDK();
				Utils.onEnd();

				activity_ = null;
				
				RootActivity.isRunning = false;
			}
		} catch (Throwable e) {
		}
	}
	
	@Override
	protected final void onResume() {
		super.onResume();

		try {
			if (gameController_ != null) {
				try {
					gameController_.onResume();
				} catch (Throwable e) {
				}
			}
			startUITimer();
			EventQueue.postUIEvent(new UIEvent(UIEvent.TypeResume));
		} catch (Throwable e) {
			finish();
		}
	}
	
	@Override
	protected final void onPause() {
		try {
			notifyNoahState(false, false, false, false);
			Noah.onPause();
			if (locationmanager_ != null) {
				locationmanager_.removeUpdates(locationListener_);
			}
			isRunning_ = false;
			stopUITimer();
			linkParameter = "";
			// -1 goes straight to AudioPlayer.update as the wait limit.
			execUIRequest(-1L);
			
			// サスペンド時処理
			onSuspendNDK();
			
			// 中断メッセージの処理
			execUIRequest(-1L);
			
			// 振動の停止と画面回転イメージの停止
			try {
				Vibrator vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
				// Stops any vibration started by TypeStartVib, which otherwise lasts 24 hours.
				vib.cancel();
			} catch (Throwable e) {
			}
			if (orientationView_.getParent() != null) {
				layout_.removeView(orientationView_);
			}
			
			// GLのサスペンド
			gl_.onSuspend();
			if (gl_.getParent() != null) {
				layout_.removeView(gl_);
			}
			
			inputText_.onSuspend();
			if (inputText_.getParent() != null) {
				layout_.removeView(inputText_);
			}

			// ブラウザをサスペンド
			browser_.onSuspend();
			if (browser_.getParent() != null) {
				layout_.removeView(browser_);
			}

			offerwall_.onSuspend();
			if (offerwall_.getParent() != null) {
				layout_.removeView(offerwall_);
			}

			chooseAccount_.onSuspend();
			if (chooseAccount_.getParent() != null) {
				layout_.removeView(chooseAccount_);
			}

			profile_.onSuspend();
			if (profile_.getParent() != null) {
				layout_.removeView(profile_);
			}
			
			dialog_.onSuspend();
			if (dialog_.getParent() != null) {
				layout_.removeView(dialog_);
			}

			indicator_.onSuspend();
			if (indicator_.getParent() != null) {
				layout_.removeView(indicator_);
			}

			onSuspendGyro();

			/* Noah SDK */
			if (npRewardView_ != null) {
				if (npRewardLayout_ != null) {
					if (npRewardView_.getParent() == npRewardLayout_) {
						npRewardLayout_.removeView(npRewardView_);
					}
				}
			}
			npRewardView_ = null;
			if (npRewardLayout_ != null) {
				if (layout_ != null) {
					if (npRewardLayout_.getParent() == layout_) {
						layout_.removeView(npRewardLayout_);
					}
				}
			}
			// The banner is closed and detached, but isShownBanner_ stays set so onConnect
			// rebuilds it after the next resume.
			if (isShownBanner_) {
				Noah.closeBanner();
				bannerChildLayout_.removeAllViews();
				bannerParentLayout_.removeAllViews();
				if (bannerParentLayout_ != null && layout_ == bannerParentLayout_.getParent()) {
					layout_.removeView(bannerParentLayout_);
				}
			}
			
			// サウンドをサスペンド
			AudioPlayer.onSuspend();
			if (gameController_ != null) {
				try {
					gameController_.onPause();
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
			finish();
		}
		
		super.onPause();
	}

	@Override
	protected final void onStart() {
		super.onStart();
		try {
			if (gameController_ != null) {
				try {
					gameController_.onStart();
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
		}
	}
	
	@Override
	protected final void onStop() {
		super.onStop();

		try {
			if (gameController_ != null) {
				try {
					gameController_.onStop();
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing results are consumed by iabHelper_; other request codes reach the default
		// handling. gameController_ sees every result either way.
		if (!onActivityResultIAB(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		if (gameController_ != null) {
			try {
				gameController_.onActivityResult(requestCode, resultCode, data);
			} catch (Throwable e) {
			}
		}
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		try {
			int action = event.getAction();
			int type = event.getAction() & MotionEvent.ACTION_MASK;
			if (MotionEvent.ACTION_POINTER_DOWN == type || MotionEvent.ACTION_DOWN == type) {
				// 描画中のみ有効
				if (isRunning_) {
					// The index comes from the pointer bits of the action. For 0x0105, a second
					// finger going down, the type is 5 and the index is (0x0105 & 0xFF00) >> 8 =
					// 1.
					final int index = (action & MotionEvent.ACTION_POINTER_ID_MASK)>>MotionEvent.ACTION_POINTER_ID_SHIFT;
					final int pointerId = event.getPointerId(index);
					if (pointerId < MaxInputNum) {
						float x = event.getX(index);
						float y = event.getY(index);
						if (x < 0.f) {
							x = 0.f;
						}
						if (y < 0.f) {
							y = 0.f;
						}
						// Only an accepted down marks the id, and the mark gates the later moves
						// and the up.
						enableTouchIds_[pointerId] = true;
						touchs_[pointerId * 2 + 0] = x;
						touchs_[pointerId * 2 + 1] = y;
						this.onTouchDownNDK(pointerId, (int)x, (int)y);
					}
				}
			} else if (MotionEvent.ACTION_POINTER_UP == type || MotionEvent.ACTION_UP == type) {
				// Ups aren't gated by isRunning_, so a touch that began while running still gets
				// its up after onPause clears the flag.
				final int index = (action & MotionEvent.ACTION_POINTER_ID_MASK)>>MotionEvent.ACTION_POINTER_ID_SHIFT;
				final int pointerId = event.getPointerId(index);
				if (pointerId < MaxInputNum) {
					if (enableTouchIds_[pointerId]) {
						float x = event.getX(index);
						float y = event.getY(index);
						if (x < 0.f) {
							x = 0.f;
						}
						if (y < 0.f) {
							y = 0.f;
						}
						touchs_[pointerId * 2 + 0] = x;
						touchs_[pointerId * 2 + 1] = y;
						this.onTouchUpNDK(pointerId, (int)x, (int)y);
						enableTouchIds_[pointerId] = false;
					}
				}
			} else if (MotionEvent.ACTION_MOVE == type) {
				final int count = event.getPointerCount();
				for (int index = 0;index < count;index++) {
					final int pointerId = event.getPointerId(index);
					if (pointerId < MaxInputNum) {
						if (enableTouchIds_[pointerId]) {
							float x = event.getX(index);
							float y = event.getY(index);
							if (x < 0.f) {
								x = 0.f;
							}
							if (y < 0.f) {
								y = 0.f;
							}
							// Only pointers whose position changed are sent, so if one of two
							// fingers moves, a single onTouchMoveNDK call results.
							if (touchs_[pointerId * 2 + 0] != x || touchs_[pointerId * 2 + 1] != y) {
								touchs_[pointerId * 2 + 0] = x;
								touchs_[pointerId * 2 + 1] = y;
								this.onTouchMoveNDK(pointerId, (int)x, (int)y);
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			finish();
		}

		// The event still goes to the default handler, which supplies the return value.
		return super.onTouchEvent(event);
	}
	
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys that arrive after teardown are reported as handled without touching native code.
		if (null == activity_) {
			return true;
		}
		try {
			// 描画中のみ有効
			if (isRunning_) {
				onKeyDownNDK(keyCode);
			}
		} catch (Throwable e) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		if (null == activity_) {
			return true;
		}
		try {
			// 描画中のみ有効
			if (isRunning_) {
				onKeyUpNDK(keyCode);
			}
		} catch (Throwable e) {
			finish();
		}
		// Returning false for back skips the default onKeyUp, so the platform's back handling
		// isn't triggered from here; native code has already received the key.
		return ((KeyEvent.KEYCODE_BACK == keyCode) ? false : super.onKeyUp(keyCode, event));
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (null == gcm_) {
				        gcm_ = GoogleCloudMessaging.getInstance(GameActivity.this);
					}
			        if (null != gcm_) {
			            regId_ = gcm_.register(senderId_);
			        }
			        if (!regId_.isEmpty()) {
			        	registerIdNDK(regId_.getBytes());
			        }
				} catch (Throwable e) {
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Splits on every delimiter and keeps empty pieces: "a,,b," with ',' gives ["a", "", "b", ""],
	 * and a string without the delimiter gives one element.
	 */
	private static String[] strsplit(String s, char delim) {
		int startIndex;
		int endIndex;
		
		startIndex = 0;
		ArrayList<String> strings = new ArrayList<String>();
		while (true) {
			endIndex = s.indexOf(delim, startIndex);
			if (endIndex == -1) {
				break;
			}
			strings.add(s.substring(startIndex, endIndex));
			startIndex = endIndex + 1;
		}
		strings.add(s.substring(startIndex));

		String[] ret = new String[strings.size()];
		for (int i = 0;i < strings.size();i++) {
			ret[i] = strings.get(i);
		}
		return ret;
	}

	// 画面の広さを取得
	private float getInch() {
		DisplayMetrics metrics = new DisplayMetrics();
	    
	    Display disp = getWindowManager().getDefaultDisplay();
	    disp.getMetrics(metrics);
	    
	    int widthPx = metrics.widthPixels;
	    int heightPx = metrics.heightPixels;
	    
	    float xdpi = metrics.xdpi;
	    float ydpi = metrics.ydpi;

	    float widthIn = widthPx / xdpi;
	    float heightIn = heightPx / ydpi;
	    
	    return (float)Math.sqrt(widthIn * widthIn + heightIn * heightIn);
	}
	
	/**
	 * Picks one of four type ids by orientation and by a 6.5 in diagonal. The 4.59 in landscape
	 * example above yields 102, and a 7 in portrait screen yields 101.
	 */
	private int getBannerTypeId() {
		float inch = getInch();
	    return enableOrientation_ == Configuration.ORIENTATION_LANDSCAPE ? (inch > 6.5 ? 103 : 102) : (inch > 6.5 ? 101 : 100);
	}

	/* Noah SDK */
	@Override
	public void onBanner(int error) {
		switch (error) {
		case 800:
			finishNoahPassBannerNDK(NoahPassBannerError);
			break;
		case 900:
			noahRetry_ = 0;
			break;
		case 901:
			Noah.closeBanner();
			if (isShownBanner_) {
				if (bannerChildLayout_ != null) {
					bannerChildLayout_.removeAllViews();
				}
				if (bannerParentLayout_ != null) {
					bannerParentLayout_.removeAllViews();
					if (bannerParentLayout_ != null && layout_ != null && layout_ == bannerParentLayout_.getParent()) {
						layout_.removeView(bannerParentLayout_);
					}
				}
				isShownBanner_ = false;
			}
			finishNoahPassBannerNDK(NoahPassBannerError);
			break;
		case 903:
			Noah.closeBanner();
			if (RootActivity.isRunning) {
				if (bannerChildLayout_ != null) {
					bannerChildLayout_.removeAllViews();
				}
				if (bannerParentLayout_ != null) {
					bannerParentLayout_.removeAllViews();
					if (bannerParentLayout_ != null && layout_ != null && layout_ == bannerParentLayout_.getParent()) {
						layout_.removeView(bannerParentLayout_);
					}
				}
				isShownBanner_ = false;
				finishNoahPassBannerNDK(NoahPassBannerFinished);
			}
			break;
		}
	}

	@Override
	public void onBannerView(int error, View bannerView) {
	}

	@Override
	public void onCommit(int error, String actionId) {
		switch (error) {
		case 900: //成功時
			noahRetry_ = 0;
			if (!noahGUID_.equals("")) {
				Noah.setGUID(noahGUID_);
			}
			break;
		case 901: //接続失敗
			if (noahRetry_ < 3) {
				noahRetry_++;
				String offerId = Utils.getSystemString("SDK:NP:offerId");
				Noah.commit(offerId);
			}
			break;
		}
	}

	@Override
	public void onConnect(int error) {
		switch (error) {
		case 900: //成功時
			noahRetry_ = 0;
			try {
				// The commit happens on each successful connect, and the TypeResume branch
				// connects on every completed resume.
				String offerId = Utils.getSystemString("SDK:NP:offerId");
				Noah.commit(offerId);
			} catch (Throwable e) {
			}
			// The old views are cleared first, so bannerChildLayout_ and bannerParentLayout_ each
			// have only one parent after the rebuild.
			if (isShownBanner_) {
				bannerChildLayout_.removeAllViews();
				bannerParentLayout_.removeAllViews();
				if (bannerParentLayout_ != null && layout_ == bannerParentLayout_.getParent()) {
					layout_.removeView(bannerParentLayout_);
				}

				if (Noah.getBannerFlag()) {
					Noah.setBannerEffect(401);
					View banner = Noah.getBanner(bannerType_);
					bannerChildLayout_.addView(banner);

					RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					bannerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					bannerParentLayout_.setLayoutParams(bannerLayoutParams);
					bannerParentLayout_.addView(bannerChildLayout_);
					layout_.addView(bannerParentLayout_);
				} else {
					finishNoahPassBannerNDK(NoahPassBannerError);
				}
			}
			if (isShownReview_) {
				Noah.showReviewDialog();
			}
			if (!noahGUID_.equals("")) {
				Noah.setGUID(noahGUID_);
			}
			// A null id is sent as an empty byte array.
			String id = Noah.getNoahID();
			if(id == null){
				id = "";
			}
			setNoahPassId(id.getBytes());
			final int rewardNum = Noah.getRewardNum();
			// The reward view is requested only for a positive count, but the count is sent to
			// native code even when it is zero.
			if (rewardNum > 0) {
				Noah.setRewardEffect(400);
				Noah.getRewardView();
			}
			notifyNoahRewardNum(rewardNum);
			notifyNewNoahOffer(Noah.hasNewOffer());
			notifyNoahState(true, Noah.getBannerFlag(), Noah.getBannerWallFlag(), Noah.getOfferFlag());
			break;
		case 901: //接続失敗
			// With retries 0, 1 and 2 a reconnect follows; the failure at 3 stops until a resume
			// resets the count.
			if (noahRetry_ < 3) {
				noahRetry_++;
				Noah.connect(this, noahAppId_, noahKey_, 0);
			}
			break;
		}
	}


	@Override
	public void onDelete(int error) {
	}
	
	@Override
	public void onGUID(int error) {
	}
	
	@Override
	public void onReview(int error) {
		switch (error) {
		case 800:
		case 901:
		case 902:
		case 903:
			finishNoahPassReviewNDK();
			isShownReview_ = false;
			break;
		}
	}
	
	@Override
    public void onRewardView(int error, View rewardView) {
		switch (error) {
		case 900: // 表示成功
			if (npRewardView_ != null && npRewardView_.getParent() == npRewardLayout_) {
				npRewardLayout_.removeView(npRewardView_);
			}
			npRewardView_ = rewardView;
			npRewardViewLimitTime_ = System.currentTimeMillis() + (3 * 1000);
			npRewardLayout_.addView(npRewardView_, npRewardViewParam_);
			if (npRewardLayout_.getParent() == null) {
				layout_.addView(npRewardLayout_, npRewardLayoutParam_);
			}
			break;
		}
	}

    @Override
	public void on15minutes() {
	}

	public int getOrientation() {
		return enableOrientation_;
	}
	
	private void startUITimer() {
		// The first tick comes 66 ms later, and run re-posts itself from then on; stopUITimer
		// removes any pending tick.
		handler_.postDelayed(this, IntervalAtSleep);
	}
	
	private void stopUITimer() {
		handler_.removeCallbacks(this);
	}
	
	/**
	 * One tick: handle queued events with a 1000 ms audio wait limit, then schedule the next tick
	 * at the running or sleeping interval. A throw finishes the activity and doesn't reschedule.
	 */
	public void run() {
		try {
			// UI同期処理
			execUIRequest(1000L);
			
			handler_.postDelayed(this, (isRunning_ ? intervalAtAlive_ : IntervalAtSleep));
		} catch (Throwable e) {
			finish();
		}
	}
	
	/**
	 * Processes queued events in order on the main thread. limitWaitMSecs is passed to
	 * AudioPlayer.update: 1000 from the tick, -1 from onPause. After the queue, expired reward
	 * popups are removed and native code gets its periodic onUITimerNDK call.
	 */
	private void execUIRequest(long limitWaitMSecs) {
		{
			// 共通のキューからデータを受け取り、自身のキューに追加
			Queue<UIEvent> q = EventQueue.receiveUIEvent();
			// The shared queue is moved into uiQ_ once per call, so events posted while the loop
			// runs, including the re-posts below, wait for the next call.
			uiQ_.addAll(q);
			q.clear();
		}

		// メッセージの処理
		while (!uiQ_.isEmpty()) {
			// The head is peeked, not removed, and polled only after its branch finishes, which
			// lets TypeResume break out and stay queued.
			UIEvent e = uiQ_.element();
			
			if (e.type == UIEvent.TypeResume) {
				// 再開
				
				// GLが使える環境か？
				boolean isEnableUI = false;
				boolean ok = false;
				// Resume proceeds only when the keyguard isn't restricting input and the current
				// configuration has the required orientation; otherwise an orientation hint image
				// covers the screen.
				if (!isDeviceLocked()) {
					final Configuration config = this.getResources().getConfiguration();
					if (enableOrientation_ == Configuration.ORIENTATION_UNDEFINED || enableOrientation_ == config.orientation) {
						isEnableUI = true;
					} else {
						// The image is loaded from assets at most once per instance. On failure
						// the flag turns false and nothing is added to layout_.
						if (isExistOrientationImage_ && orientationImage_ == null) {
							isExistOrientationImage_ = false;
							InputStream is = null;
							try {
								AssetManager as = getAssets();
								is = as.open("orientation.png");
								orientationImage_ = BitmapFactory.decodeStream(is);
								isExistOrientationImage_ = true;
							} catch (Throwable err) {
							} finally {
								if (is != null) {
									try {
										is.close();
									} catch (Throwable err_) {
									}
								}
							}
							if (isExistOrientationImage_) {
								orientationView_.setImageBitmap(orientationImage_);
							}
						}
						if (isExistOrientationImage_) {
							if (orientationView_.getParent() == null) {
								layout_.addView(orientationView_, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
							}
						}
					}
				}
				
				
				if (!isEnableUI) {
					// 使えるようになってから、しばらく待ってから起動する
					resumeWaitCnt_ = resumeWaitInterval_ / IntervalAtSleep;
				} else {
					// GLが使える環境なので、実際に有効化する
					if (resumeWaitCnt_ > 0) {
						// 起動まで待つ場合
						resumeWaitCnt_--;
					} else {
						// 起動開始
						if (layout_ == orientationView_.getParent()) {
							orientationView_.setImageBitmap(null);
							layout_.removeView(orientationView_);
							if (orientationImage_ != null) {
								orientationImage_.recycle();
								orientationImage_ = null;
							}
						}
						// gl_ may not be ready right after being added. If isEnable is false, ok
						// stays false and the resume is retried on the next tick.
						if (layout_ != gl_.getParent()) {
							layout_.addView(gl_);
						}

						if (gl_.isEnable()) {
							gl_.onResume();
							
							// GLの解像度を取得し、各レイヤーの表示設定をする
							if (!isInitedGL_) {
								isInitedGL_ = true;
								int glW = gl_.getGLWidth();
								int glH = gl_.getGLHeight();

								// NDKに起動を通知する
								onStartNDK(glW, glH);

								inputTextLoc_[0] = 0;
								inputTextLoc_[1] = 0;
								inputTextLoc_[2] = glW;
								inputTextLoc_[3] = glH;

								browserLoc_[0] = 0;
								browserLoc_[1] = 0;
								browserLoc_[2] = glW;
								browserLoc_[3] = glH;

								offerwallParam_.leftMargin = 0;
								offerwallParam_.topMargin = 0;
								offerwallParam_.width = glW;
								offerwallParam_.height = glH;
								offerwall_.onUpdateLayout(offerwallParam_.leftMargin, offerwallParam_.topMargin, offerwallParam_.width, offerwallParam_.height);

								// The profile view is the largest centred square: for 1280×720 the
								// side is 720, the left margin (1280 − 720) / 2 = 280 and the top
								// margin 0.
								int side = glW < glH ? glW : glH;
								profileParam_.leftMargin = (glW - side) / 2;
								profileParam_.topMargin = (glH - side) / 2;
								profileParam_.width = side;
								profileParam_.height = side;
								profile_.onUpdateLayout(profileParam_.leftMargin, profileParam_.topMargin, profileParam_.width, profileParam_.height);

								indicator_.onUpdateLayout(0, 0, glW, glH);
							}
							
							AudioPlayer.onResume();
							
							if (nowInputingText_) {
								if (inputText_.getParent() == null) {
									layout_.addView(inputText_, inputTextParam_);
								}
								inputText_.onResume();
							}
							if (nowBrowsing_) {
								if (browser_.getParent() == null) {
									layout_.addView(browser_, browserParam_);
								}
								browser_.onResume();
							}
							if (hasOfferwall) {
								if (offerwall_.getParent() == null) {
									layout_.addView(offerwall_, offerwallParam_);
								}
								offerwall_.onResume();
							}
							if (nowChoosingAccounting_) {
								if (chooseAccount_.getParent() == null) {
									layout_.addView(chooseAccount_, chooseAccountParam_);
								}
								chooseAccount_.onResume();
							}
							if (nowProfileEditting_) {
								if (profile_.getParent() == null) {
									layout_.addView(profile_, profileParam_);
								}
								profile_.onResume();
							}
							if (hasDialog_) {
								if (dialog_.getParent() == null) {
									layout_.addView(dialog_, dialogParam_);
								}
								dialog_.onResume();
							}
							if (hasIndicator_) {
								if (indicator_.getParent() == null) {
									layout_.addView(indicator_, indicatorParam_);
								}
								indicator_.onResume();
							}

							// These flags mean an external activity was launched, so its end is
							// reported now that the game is back.
							if (wentToOfferwall_) {
								wentToOfferwall_ = false;
								EventQueue.postUIEvent(new UIEvent(UIEvent.TypeOfferwallEnd));
							}
							if (wentToVideo_) {
								wentToVideo_ = false;
								onFinishVideo();
							}
							
							if (isHandlingLocation_) {
								requestGPS();
							}
							onResumeGyro();
							
							try
							{
								if(isSupportedNoahSDK_)
								{
									noahRetry_ = 0;
									// Resetting noahRetry_ gives each resume three fresh retries.
									Noah.connect(this, noahAppId_, noahKey_, 0);
								}
							}
							catch(Throwable err)
							{
								
							}


							// チート端末のチェック
							new Thread(new CheatKiller()).start();
							
							// NDKに、復帰したことを伝える
							onResumeNDK(linkParameter.getBytes());
							
							// isRunning_ is set last, so input reaches native code only after
							// onResumeNDK.
							layout_.clearFocus();
							isRunning_ = true;
							ok = true;
						}
					}
				}
				if (!ok) {
					// The resume event stays at the head of uiQ_, blocking later events until a
					// tick completes it.
					break;
				}
			} else if (e.type == UIEvent.TypeSuspend) {
				// 何もしない
			} else if (e.type == UIEvent.TypeTerminate) {
				// 終了
				
				onFinished();
				
				// onDestroy will call onFinished again; since activity_ is already null, only
				// gameController_.onFinished runs a second time.
				finish();
			} else if (e.type == UIEvent.TypeInputTextSetVisibility) {
				// 表示・非表示
				inputTextVisible_ = e.visible;
				inputText_.setTextBoxVisible(inputTextVisible_);
			} else if (e.type == UIEvent.TypeInputTextSetFontSize) {
				// 文字の大きさ
				inputTextFontSize_ = e.size;
				inputText_.setTextBoxFontSize(inputTextFontSize_);
			} else if (e.type == UIEvent.TypeInputTextSetLocation) {
				// 場所と大きさ
				inputTextLoc_[0] = e.location[0];
				inputTextLoc_[1] = e.location[1];
				inputTextLoc_[2] = e.location[2];
				inputTextLoc_[3] = e.location[3];
				// Only an attached view is laid out again now; otherwise the values wait in
				// inputTextLoc_ for the next launch. For (10, 20, 0, 100), the left margin becomes
				// 0, the width the GL width, the top 20 and the height 100.
				if (inputText_.getParent() != null) {
					inputTextParam_.leftMargin = inputTextLoc_[0];
					inputTextParam_.topMargin = inputTextLoc_[1];
					inputTextParam_.width = inputTextLoc_[2];
					inputTextParam_.height = inputTextLoc_[3];
					if (inputTextParam_.width <= 0) {
						inputTextParam_.leftMargin = 0;
						inputTextParam_.width = gl_.getWidth();
					}
					if (inputTextParam_.height <= 0) {
						inputTextParam_.topMargin = 0;
						inputTextParam_.height = gl_.getHeight();
					}
					inputText_.onUpdateLayout(inputTextParam_.leftMargin, inputTextParam_.topMargin, inputTextParam_.width, inputTextParam_.height);
					layout_.updateViewLayout(inputText_, inputTextParam_);
				}
			} else if (e.type == UIEvent.TypeInputTextLaunch) {
				// 開始
				if (!nowInputingText_) {
					nowInputingText_ = true;

					inputTextParam_.leftMargin = inputTextLoc_[0];
					inputTextParam_.topMargin = inputTextLoc_[1];
					inputTextParam_.width = inputTextLoc_[2];
					inputTextParam_.height = inputTextLoc_[3];
					if (inputTextParam_.width <= 0) {
						inputTextParam_.leftMargin = 0;
						inputTextParam_.width = gl_.getWidth();
					}
					if (inputTextParam_.height <= 0) {
						inputTextParam_.topMargin = 0;
						inputTextParam_.height = gl_.getHeight();
					}
					inputText_.onUpdateLayout(inputTextParam_.leftMargin, inputTextParam_.topMargin, inputTextParam_.width, inputTextParam_.height);

					inputText_.start(e.text, e.hint, e.displayMode == InputTextDisplayModePassword, e.inputMode);
					layout_.addView(inputText_, inputTextParam_);
					inputText_.onResume();
				}
			} else if (e.type == UIEvent.TypeInputTextFinished) {
				// 終了
				if (nowInputingText_) {
					nowInputingText_ = false;

					// サービス停止
					inputText_.onSuspend();

					// UIから削除
					if (inputText_.getParent() != null) {
						layout_.removeView(inputText_);
					}

					// ビューを破棄
					inputText_.end();
					// The entered text goes to native code only after the view is detached and
					// ended.
					onImeFinishedNDK(e.text.getBytes());
				}
			} else if (e.type == UIEvent.TypeInputTextCanceled) {
				// 終了
				if (nowInputingText_) {
					nowInputingText_ = false;

					// サービス停止
					inputText_.onSuspend();

					// UIから削除
					if (inputText_.getParent() != null) {
						layout_.removeView(inputText_);
					}

					// ビューを破棄
					inputText_.end();
					onImeCanceledNDK();
				}
			} else if (e.type == UIEvent.TypeBrowserSetLocation) {
				// 場所と大きさ
				browserLoc_[0] = e.location[0];
				browserLoc_[1] = e.location[1];
				browserLoc_[2] = e.location[2];
				browserLoc_[3] = e.location[3];
				// As with the input text, an unattached browser keeps the new location for its
				// next open.
				if (browser_.getParent() != null) {
					browserParam_.leftMargin = browserLoc_[0];
					browserParam_.topMargin = browserLoc_[1];
					browserParam_.width = browserLoc_[2];
					browserParam_.height = browserLoc_[3];
					if (browserParam_.width <= 0) {
						browserParam_.leftMargin = 0;
						browserParam_.width = gl_.getWidth();
					}
					if (browserParam_.height <= 0) {
						browserParam_.topMargin = 0;
						browserParam_.height = gl_.getHeight();
					}
					layout_.updateViewLayout(browser_, browserParam_);
				}
			} else if (e.type == UIEvent.TypeBrowserOpen) {
				// ブラウザを開く
				if (!nowBrowsing_) {
					nowBrowsing_ = true;

					browserParam_.leftMargin = browserLoc_[0];
					browserParam_.topMargin = browserLoc_[1];
					browserParam_.width = browserLoc_[2];
					browserParam_.height = browserLoc_[3];
					if (browserParam_.width <= 0) {
						browserParam_.leftMargin = 0;
						browserParam_.width = gl_.getWidth();
					}
					if (browserParam_.height <= 0) {
						browserParam_.topMargin = 0;
						browserParam_.height = gl_.getHeight();
					}
					browser_.onUpdateLayout(browserParam_.leftMargin, browserParam_.topMargin, browserParam_.width, browserParam_.height);

					browser_.start();
					layout_.addView(browser_, browserParam_);
					browser_.onResume();
					WEBEvent webEvent = new WEBEvent(WEBEvent.TypeLoad);
					webEvent.url = e.url;
					webEvent.recreate = e.recreate;
					EventQueue.postWEBEvent(webEvent);

				}
			} else if (e.type == UIEvent.TypeBrowserClose) {
				if (nowBrowsing_) {
					nowBrowsing_ = false;

					// URLクッキー取得
					String url = browser_.getLastUrl();
					String cookie = null;
					try {
						cookie = CookieManager.getInstance().getCookie(url);
					} catch (Throwable err) {
					}
					if (cookie == null) {
						cookie = "";
					}

					// サービス停止
					browser_.onSuspend();

					// UIから削除
					if (browser_.getParent() != null) {
						layout_.removeView(browser_);
					}

					// ビューを破棄
					browser_.end();

					// 結果を通知
					onBrowserClosedNDK(e.resultWeb.getBytes(), e.inAppParam.getBytes(), cookie.getBytes());
				}
			} else if (e.type == UIEvent.TypeOfferwallStart) {
				// オファーウォール開始
				if (!hasOfferwall) {
					hasOfferwall = true;

					if (e.offerType == 1) {
						EventQueue.postUIEvent(new UIEvent(UIEvent.TypeAppDriverOfferwall));
					} else if (e.offerType == 2) {
						EventQueue.postUIEvent(new UIEvent(UIEvent.TypeCARewardOfferwall));
					} else {
						offerwall_.start();
						layout_.addView(offerwall_, offerwallParam_);
						offerwall_.onResume();
					}
				}
			} else if (e.type == UIEvent.TypeOfferwallEnd) {
				// オファーウォール終了
				if (hasOfferwall) {
					hasOfferwall = false;

					// サービス停止
					offerwall_.onSuspend();

					// UIから削除
					if (offerwall_.getParent() != null) {
						layout_.removeView(offerwall_);
					}

					// ビューを破棄
					offerwall_.end();

					// 結果を通知
					onOfferwallEndNDK();
				}
			} else if (e.type == UIEvent.TypeAppDriverOfferwall) {
				// フラグを立てる
				wentToOfferwall_ = true;
				
				// オファーウォール起動
				boolean ok = false;
				// do-while(false) lets a successful launch break out past the failure steps. On
				// failure TypeOfferwallEnd is queued, which clears hasOfferwall and notifies
				// native code, and wentToOfferwall_ is cleared so the resume path doesn't end it
				// twice.
				do {
					try {
						String[] appdriverParam = getAppDriverParamNDK();
						int id = 0;
						String uid = Utils.getUIDNDK();
						// Only the first native parameter is used, as the media id. A missing
						// element or a non-number lands in the failure path.
						int mediaId = Integer.parseInt(appdriverParam[id++]);
						launchAppDriverOfferwall(uid, mediaId);
						ok = true;
					} catch (Throwable err) {
					}
					if (ok) {
						break;
					}
					
					EventQueue.postUIEvent(new UIEvent(UIEvent.TypeOfferwallEnd));
					wentToOfferwall_ = false;
				} while (false);
			} else if (e.type == UIEvent.TypeCARewardOfferwall) {
				// フラグを立てる
				wentToOfferwall_ = true;
				
				// オファーウォール起動
				boolean ok = false;
				do {
					try {
						String[] carewardParam = getCARewardParamNDK();
						int id = 0;
						// The native array must hold six strings in this order; a shorter array
						// throws and takes the failure path.
						String mid = carewardParam[id++];
						String ownerId = carewardParam[id++];
						String uid = Utils.getUIDNDK();
						String url = carewardParam[id++];
						String apiKey = carewardParam[id++];
						String appKey = carewardParam[id++];
						String loadingMsg = carewardParam[id++];
						launchCARewardOfferwall(mid, ownerId, uid, url, apiKey, appKey, loadingMsg);
						ok = true;
					} catch (Throwable err) {
					}
					if (ok) {
						break;
					}
					
					EventQueue.postUIEvent(new UIEvent(UIEvent.TypeOfferwallEnd));
					wentToOfferwall_ = false;
				} while (false);
			} else if (e.type == UIEvent.TypeAccountStartChoosing) {
				// アカウント選択開始
				if (!nowChoosingAccounting_) {
					nowChoosingAccounting_ = true;

					chooseAccount_.start();
					layout_.addView(chooseAccount_, chooseAccountParam_);
					chooseAccount_.onResume();
				}
			} else if (e.type == UIEvent.TypeAccountChoosen) {
				// アカウント決定
				if (nowChoosingAccounting_) {
					nowChoosingAccounting_ = false;

					// サービス停止
					chooseAccount_.onSuspend();

					// UIから削除
					if (chooseAccount_.getParent() != null) {
						layout_.removeView(chooseAccount_);
					}

					// ビューを破棄
					chooseAccount_.end();

					onAccountChoosenNDK(e.uid.getBytes());
				}
			} else if (e.type == UIEvent.TypeAccountCanceled) {
				// アカウント選択キャンセル
				if (nowChoosingAccounting_) {
					nowChoosingAccounting_ = false;

					// サービス停止
					chooseAccount_.onSuspend();

					// UIから削除
					if (chooseAccount_.getParent() != null) {
						layout_.removeView(chooseAccount_);
					}

					// ビューを破棄
					chooseAccount_.end();

					onAccountCanceledNDK();
				}
			} else if (e.type == UIEvent.TypeProfileStart) {
				// プロフィール編集開始
				if (!nowProfileEditting_) {
					nowProfileEditting_ = true;

					profile_.start(e.name, e.gender, e.profileMode);
					layout_.addView(profile_, profileParam_);
					profile_.onResume();
				}
			} else if (e.type == UIEvent.TypeProfileFinished) {
				// プロフィール設定完了
				if (nowProfileEditting_) {
					nowProfileEditting_ = false;

					// サービス停止
					profile_.onSuspend();

					// UIから削除
					if (profile_.getParent() != null) {
						layout_.removeView(profile_);
					}

					// ビューを破棄
					profile_.end();

					onProfileFinishedNDK(e.name.getBytes(), e.gender);
				}
			} else if (e.type == UIEvent.TypeProfileIgnored) {
				// プロフィール設定が無視された
				if (nowProfileEditting_) {
					nowProfileEditting_ = false;

					// サービス停止
					profile_.onSuspend();

					// UIから削除
					if (profile_.getParent() != null) {
						layout_.removeView(profile_);
					}

					// ビューを破棄
					profile_.end();

					onProfileIgnoredNDK(e.name.getBytes(), e.gender);
				}
			} else if (e.type == UIEvent.TypeProfileCanceled) {	
				// プロフィール設定キャンセル
				if (profile_.getParent() != null) {
					layout_.removeView(profile_);
				}
				profile_.end();
				profile_.onSuspend();
				nowProfileEditting_ = false;
				onProfileCanceledNDK();
			} else if (e.type == UIEvent.TypeDialogStart) {
				// ダイアログ開始
				if (!hasDialog_) {
					hasDialog_ = true;

					// A second start while a dialog is open is ignored. Yes and No only suspend
					// the dialog and clear the flag before notifying native code.
					dialog_.start(e.title, e.msg, e.dlgMode);
					dialog_.onResume();
				}
			} else if (e.type == UIEvent.TypeDialogYes) {
				// [はい]
				dialog_.onSuspend();
				hasDialog_ = false;

				onDialogYesNDK();
			} else if (e.type == UIEvent.TypeDialogNo) {
				// [いいえ]
				dialog_.onSuspend();
				hasDialog_ = false;

				onDialogNoNDK();
			} else if (e.type == UIEvent.TypeIndicatorStart) {
				// インジケータ開始
				if (!hasIndicator_) {
					hasIndicator_ = true;

					indicator_.start(e.msg, e.x, e.y);
					layout_.addView(indicator_, indicatorParam_);
					indicator_.onResume();
				}
			} else if (e.type == UIEvent.TypeIndicatorStop) {
				// インジケータ終了
				if (hasIndicator_) {
					hasIndicator_ = false;

					indicator_.onSuspend();
					if (indicator_.getParent() != null) {
						layout_.removeView(indicator_);
					}
					indicator_.end();
				}
			} else if (e.type == UIEvent.TypeIABPrepare) {
				// 準備開始
				if (iabState_ == IABStateNone) {
					iabState_ = IABStateInitializing;
					iabHelper_.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
			                if (!result.isSuccess()) {
			                	EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABDisabled));
			                    return;
			                }

		                	iabBroadcastReceiver_ = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
		                		public void receivedBroadcast() {
		                			try {
			                			iabHelper_.queryInventoryAsync(gotInventoryListener_);
		                			} catch (Throwable e) {
		                			}
		                		}
		                	});
		                	// Each purchase-update broadcast starts a fresh inventory query
		                	// through gotInventoryListener_; the receiver is unregistered in
		                	// onDestroyIAB.
		                	IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		                	registerReceiver(iabBroadcastReceiver_, broadcastFilter);
			                
			                EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
			                EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABGetPendingProduct));
						}
					});
				}
			} else if (e.type == UIEvent.TypeIABEnabled) {
				// 準備完了
				if (iabState_ == IABStateInitializing || iabState_ == IABStateRunning) {
					iabState_ = IABStateEnable;
				}
			} else if (e.type == UIEvent.TypeIABDisabled) {
				// 準備失敗
				if (iabState_ == IABStateInitializing) {
					iabState_ = IABStateDisable;
				}
			} else if (e.type == UIEvent.TypeIABGetPendingProduct) {
				// In Enable this starts an inventory query and moves to Running. While busy or not
				// set up, the event is re-posted for a later tick; in Disable it is dropped.
				if (iabState_ == IABStateEnable) {
					iabState_ = IABStateRunning;
					try {
						iabHelper_.queryInventoryAsync(gotInventoryListener_);
					} catch (Throwable error) {
					}
				} else if (iabState_ == IABStateRunning || iabState_ == IABStateNone || iabState_ == IABStateInitializing) {
					EventQueue.postUIEvent(e);
				}
			} else if (e.type == UIEvent.TypeIABPurchase) {
				// 購入開始
				if (iabState_ == IABStateEnable) {
					iabState_ = IABStateRunning;
					lastMoney_ = -1;
					
					// 乱数からペイロード生成
					StringBuffer sb = new StringBuffer();
					// Digits come from value % 62 as 0-9, a-z or A-Z, then value is divided by 36.
					// For 100, n = 38 gives 'C', value becomes 2, n = 2 gives '2', so the payload
					// is "C2". A value of 0 gives "0".
					long value = genRandomValue();
					do {
						int n = (int)(value % (10 + 26 + 26));
						char c;
						if (n < 10) {
							c = (char)('0' + n);
						} else if (n < 10 + 26) {
							c = (char)('a' + n - 10);
						} else {
							c = (char)('A' + n - 10 - 26);
						}
						sb.append(c);
						value /= 36;
					} while (value > 0);
					String payload = sb.toString();
	
					// 購入処理スタート
					try {
						iabHelper_.launchPurchaseFlow(this, e.productId, iabRequestId_, purchaseFinishedListener_, payload);
					} catch (Throwable err) {
					}
				} else if (iabState_ == IABStateRunning || iabState_ == IABStateNone || iabState_ == IABStateInitializing) {
					EventQueue.postUIEvent(e);
				} else if (iabState_ == IABStateDisable) {
					onIABFinished(IABResultCodeError, -1);
				}
			} else if (e.type == UIEvent.TypeIABFinished) {
				// 購入処理終了
				iabState_ = IABStateEnable;
				onIABFinished(e.code, lastMoney_);
			} else if (e.type == UIEvent.TypeStartVib) {
				// 振動スタート
				try {
					Vibrator vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
					// Vibrates for 24 hours, which amounts to until TypeStopVib or onPause cancels
					// it.
					vib.vibrate(1000L * 60 * 60 * 24);
				} catch (Throwable err) {
				}
			} else if (e.type == UIEvent.TypeStopVib) {
				// 振動ストップ
				try {
					Vibrator vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
					vib.cancel();
				} catch (Throwable err) {
				}
			} else if (e.type == UIEvent.TypePlayVideo) {
				// 動画
				if (!wentToVideo_) {
					wentToVideo_ = true;
					launchVideoActivity(e.path, e.isStoppable, e.askStop, e.msg);
				}
			} else if (e.type == UIEvent.TypeStartGPS) {
				// GPSの利用開始
				isHandlingLocation_ = true;
				// requestGPS may report an error right away, which also clears
				// isHandlingLocation_.
				requestGPS();
			} else if (e.type == UIEvent.TypeStopGPS) {
				// GPSの利用終了
				isHandlingLocation_ = false;
				if (locationmanager_ != null) {
					locationmanager_.removeUpdates(locationListener_);
				}
			} else if (e.type == UIEvent.TypeNoahShowBanner) {
				// A banner is built only while the SDK is connected and allows banners; otherwise
				// native code is told of an error at once. The banner is centred horizontally at
				// the bottom of layout_.
				if (Noah.isConnect() && Noah.getBannerFlag()) {
					bannerChildLayout_.removeAllViews();
					bannerParentLayout_.removeAllViews();
					if (bannerParentLayout_ != null && layout_ == bannerParentLayout_.getParent()) {
						layout_.removeView(bannerParentLayout_);
					}

					bannerType_ = getBannerTypeId();
					isShownBanner_ = true;
					Noah.setBannerEffect(401);
					View banner = Noah.getBanner(bannerType_);
					bannerChildLayout_.addView(banner);

					RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					bannerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					bannerParentLayout_.setLayoutParams(bannerLayoutParams);
					bannerParentLayout_.addView(bannerChildLayout_);
					layout_.addView(bannerParentLayout_);
				} else {
					finishNoahPassBannerNDK(NoahPassBannerError);
				}
			} else if (e.type == UIEvent.TypeNoahHideBanner) {
				Noah.closeBanner();
				bannerChildLayout_.removeAllViews();
				bannerParentLayout_.removeAllViews();
				if (bannerParentLayout_ != null && layout_ == bannerParentLayout_.getParent()) {
					layout_.removeView(bannerParentLayout_);
				}
				isShownBanner_ = false;
			} else if (e.type == UIEvent.TypeNoahOffer) {
				// The offer and banner-wall screens start only when the SDK flag allows them and
				// it returns an intent; nothing is reported otherwise.
				if (Noah.getOfferFlag()) {
					boolean isPortrait = enableOrientation_ == Configuration.ORIENTATION_PORTRAIT;
					Intent intent = Noah.getOfferIntent(Utils.getUIDNDK(), isPortrait ? 0 : 1);
					if (intent != null ) {
						startActivity(intent);
					}
				}
			} else if (e.type == UIEvent.TypeNoahReview) {
				// isShownReview_ stays set until onReview ends the review, so a reconnect shows
				// the dialog again.
				isShownReview_ = true;
				Noah.showReviewDialog();
			} else if (e.type == UIEvent.TypeNoahBannerWall) {
				if (Noah.getBannerWallFlag()) {
					boolean isPortrait = enableOrientation_ == Configuration.ORIENTATION_PORTRAIT;
					Intent intent = Noah.getBannerWallIntent(isPortrait ? 0 : 1);
					if (intent != null ) {
						startActivity(intent);
					}
				}
			} else if (e.type == UIEvent.TypeNoahSetGUID) {
				// The GUID is kept so onConnect and onCommit can apply it again.
				noahGUID_ = e.uid;
				Noah.setGUID(e.uid);
			} else if ( e.type == UIEvent.TypeNoahShowRewardVideo ) {
				// A request fails immediately while a video is playing or when the zone isn't in
				// the available set. Otherwise the result starts as success and the listeners can
				// only lower it.
				boolean show = true;
				if ( show && isPlayingGlossomAds_ ) {
					show = false;
				}
				if ( show && !availableGlossomAdsZoneIds.contains( e.zoneId ) ) {
					show = false;
				}
				if ( show ) {
					isPlayingGlossomAds_ = true;
					
					glossomAdsResult_ = true;
					
					NoahGlossom.showRewardVideo( e.zoneId, glossomAdsListener );
				} else {
					finishNoahPassShowingRewardVideoNDK( false );
				}
			} else if ( e.type == UIEvent.TypeNoahRewardVideoResult ) {
				// isPlayingGlossomAds_ is cleared only here, so a video whose result event never
				// arrives blocks later requests.
				finishNoahPassShowingRewardVideoNDK( e.result == GlossomAdsResultSuccess );

				isPlayingGlossomAds_ = false;
			} else if (e.type == UIEvent.TypeKillDialog) {
				// チートで終了させる
				if (!shownKillDialog_) {
					shownKillDialog_ = true;
					
					String strTitle = Utils.getSystemString("S:CheatDialog/title");
					String strMessage = Utils.getSystemString("S:CheatDialog/message");
					String strOk = Utils.getSystemString("S:ok");
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(strTitle);
					builder.setMessage(strMessage);
					builder.setNeutralButton(strOk, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface di, int which) {
									finish();
								}
							}
					);
					builder.setCancelable(false);
					killDialog_ = builder.create();
					killDialog_.show();
				}
			} else if (e.type == UIEvent.TypeStartGyro) {
				// ジャイロセンサーのスタート
				onStartGyro();
			} else if (e.type == UIEvent.TypeStopGyro) {
				// ジャイロセンサーのストップ
				onStopGyro();
			} else if (e.type == UIEvent.TypeUsers) {
				// ユーザー処理を実行する
				if (e.users != null) {
					// Runs the caller's Runnable on the main thread, in queue order with the other
					// events.
					e.users.run();
				}
			}

			// 処理したキューを削除
			uiQ_.poll();
		}
		
		// 表示期限を過ぎたリワードの表示を消す
		if (npRewardView_ != null) {
			// Expiry is checked once per call, so a popup can outlive its 3 s by up to one tick.
			if (npRewardViewLimitTime_ < System.currentTimeMillis()) {
				if (npRewardLayout_ != null) {
					npRewardLayout_.removeView(npRewardView_);
				}
				npRewardView_ = null;
				if (npRewardLayout_ != null && layout_ != null) {
					if (npRewardLayout_.getParent() == layout_) {
						layout_.removeView(npRewardLayout_);
					}
				}
			}
		}

		// 音の状態を同期
		AudioPlayer.update(limitWaitMSecs);

		// NDKに定期処理を通知する
		onUITimerNDK();
	}

	/**
	 * True while the keyguard restricts input; TypeResume doesn't start the game then.
	 */
	private boolean isDeviceLocked() {
		final KeyguardManager keyMgr = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		return keyMgr.inKeyguardRestrictedInputMode();
	}
	
	/**
	 * Does nothing when locationmanager_ is null. If the mock-location setting is 1 it reports
	 * GpsRcDebugMode; otherwise it registers for updates with zero time and distance thresholds,
	 * preferring the network provider over GPS.
	 */
	private void requestGPS() {
		if (locationmanager_ != null) {
			boolean isMockLocation = false;
			try {
				// A failed lookup of the setting leaves isMockLocation false.
				int val = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
				isMockLocation = val == 1;
			} catch (Throwable e) {
			}
			if (isMockLocation) {
				notifyLocationError(GpsRcDebugMode);
			} else {
				try {
					if (locationmanager_.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						locationmanager_.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener_);
					} else if (locationmanager_.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						locationmanager_.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener_);
					} else {
						notifyLocationError(GpsRcNoPermission);
					}
				} catch (Throwable e) {
					notifyLocationError(GpsRcError);
				}
			}
		}
	}

	/**
	 * Stops updates and clears isHandlingLocation_ before telling native code, so a later resume
	 * doesn't restart location.
	 */
	private void notifyLocationError(int rc) {
		isHandlingLocation_ = false;
		if (locationmanager_ != null) {
			locationmanager_.removeUpdates(locationListener_);
		}
		
		notifyLocationErrorNDK(rc);
	}

	/**
	 * Creates the rotation listener and tells native code, through setEnableGyro, whether a
	 * rotation-vector sensor exists. The listener is registered only after TypeStartGyro.
	 */
	private void onCreateGyro() {
		try {
			gyroSensorListener_ = new SensorEventListener() {
				private float[] rotationVector = new float[3];
				private float[] rotationMatrix = new float[9];
				private float[] attitude = new float[3];
				public void onSensorChanged(SensorEvent event) {
					// The listener keeps the last rotation vector and recomputes the attitude on
					// every event, so events from other sensor types reuse the previous vector.
					if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
						rotationVector[0] = event.values[0];
						rotationVector[1] = event.values[1];
						rotationVector[2] = event.values[2];
					}
					SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
					SensorManager.getOrientation(rotationMatrix, attitude);
					// getOrientation fills azimuth, pitch and roll in that order; they are passed
					// on as pitch, azimuth, roll.
					onUpdateGyro(attitude[1], attitude[0], attitude[2]);
				}
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
			};
			sensorManager_ = (SensorManager)getSystemService(SENSOR_SERVICE);
			isRunningGyro_ = false;
			boolean canUseGyro = false;
			try {
				Sensor sensor = sensorManager_.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
				if (sensor != null) {
					canUseGyro = true;
				}
			} catch (Throwable e) {
			}
			setEnableGyro(canUseGyro);
		} catch (Throwable e) {
		}
	}

	private void onDestroyGyro() {
		gyroSensorListener_ = null;
	}
	
	/**
	 * These four keep registration in step with isRunningGyro_. Suspend and resume leave the flag
	 * alone; start and stop change it and are ignored when it already has the target value.
	 */
	private void onResumeGyro() {
		if (sensorManager_ != null && isRunningGyro_) {
			sensorManager_.registerListener(gyroSensorListener_, sensorManager_.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
		}
	}

	private void onSuspendGyro() {
		if (sensorManager_ != null && isRunningGyro_) {
			sensorManager_.unregisterListener(gyroSensorListener_);
		}
	}

	private void onStartGyro() {
		if (sensorManager_ != null && !isRunningGyro_) {
			isRunningGyro_ = true;
			sensorManager_.registerListener(gyroSensorListener_, sensorManager_.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
		}
	}

	private void onStopGyro() {
		if (sensorManager_ != null && isRunningGyro_) {
			isRunningGyro_ = false;
			sensorManager_.unregisterListener(gyroSensorListener_);
		}
	}

	/**
	 * Callable from any thread, since it only queues an event; the sensor work happens in the
	 * TypeStartGyro branch on the main thread.
	 */
	static void startGyro()
	{
		try
		{
			UIEvent e = new UIEvent(UIEvent.TypeStartGyro);
			EventQueue.postUIEvent(e);
		}
		catch(Throwable e)
		{
			
		}
	}

	static void stopGyro()
	{
		try
		{
			UIEvent e = new UIEvent(UIEvent.TypeStopGyro);
			EventQueue.postUIEvent(e);
		}
		catch(Throwable e)
		{
			
		}
	}

	
	/**
	 * POSTs the bytes and returns the whole response body, but only for HTTP 200; any other status
	 * or exception gives null. responseCode[0] receives the status when the array has room and the
	 * request got that far.
	 */
	private static byte[] httpPost(String address_, String contentType, byte[] send, int[] responseCode, int connectTimeoutMs, int readTimeoutMs) {
		HttpURLConnection c = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		byte[] data = null;
		try {
			// The body is read in 100 KB chunks until read returns 0 or less.
			byte[] tmp = new byte[100 * 1024];
			
			URL url = new URL(address_);
			c = (HttpURLConnection)url.openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", contentType);
			c.setRequestProperty("Content-Length", "" + send.length);
			c.setConnectTimeout(connectTimeoutMs);
			c.setReadTimeout(readTimeoutMs);
			c.setDoOutput(true);
			c.setDoInput(true);
			c.setUseCaches(false);
			OutputStream out_ = c.getOutputStream();
			out_.write(send, 0, send.length);
			out_.close();
			
			c.connect();
			in = c.getInputStream();
			out = new ByteArrayOutputStream();
			while (true) {
				int size = in.read(tmp);
				if (size <= 0) {
					break;
				}
				out.write(tmp, 0, size);
			}
			data = out.toByteArray();
			out.close();
			in.close();
			int response = c.getResponseCode();
			// For error statuses getInputStream usually throws first, so data stays null through
			// the catch instead.
			if (response != HttpURLConnection.HTTP_OK) {
				data = null;
			}
			if (responseCode != null && responseCode.length > 0) {
				responseCode[0] = response;
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				try {
					c.disconnect();
				} catch (Exception e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
		return data;
	}

	/**
	 * Clearing the sign bit keeps the value in 0..Long.MAX_VALUE, so the payload loop's division
	 * always reaches 0.
	 */
	private static long genRandomValue() {
		long value = new SecureRandom().nextLong();
		return value & Long.MAX_VALUE;
	}
	
	/**
	 * Exchanges each purchase with the server on a new thread. On overall success lastMoney_ is
	 * set and consumption is posted to the main handler with the given listener; on failure it
	 * posts TypeIABFinished with the code when notifyNdk is true, or TypeIABEnabled otherwise.
	 */
	private void exchangeMoney(List<Purchase> purchase, OnConsumeMultiFinishedListener listener, boolean notifyNdk) {
		class Exchanger implements Runnable {
			private List<Purchase> purchase_;
			private OnConsumeMultiFinishedListener listener_;
			private boolean notifyNdk_;
			Exchanger(List<Purchase> purchase, OnConsumeMultiFinishedListener listener, boolean notifyNdk) {
				purchase_ = purchase;
				listener_ = listener;
				notifyNdk_ = notifyNdk;
			}
			public void run() {
				int result = IABResultCodeError;
				int money = -1;
				Utils.traceInAppBilling("<Before Exchange>");
				try {
					boolean hasError = false;
					for (Purchase purchase : purchase_) {
						// Each purchase is sent as "uid=…&purch=<URL-encoded JSON>&sig=…",
						// encrypted with AES-256 under the IAP:key setting, to the apiSrv base
						// joined with a path from native code.
						String key = Utils.getSystemString("IAP:key");
						String uid = Utils.getUIDNDK();
						String dir = Utils.getSystemString("U:apiSrv");
						AES aes = new AES(key.getBytes(), AES.KeyBitSize.KEY_256_BIT);
						StringBuffer sb = new StringBuffer();
						sb.append("uid=" + uid);
						sb.append("&purch=" + URLEncoder.encode(purchase.getOriginalJson()));
						sb.append("&sig=" + purchase.getSignature());
						byte[] raw = sb.toString().getBytes();
						Utils.traceInAppBilling("<Exchange>");
						byte[] enc = aes.encrypt(raw);
						int[] responseCode = new int[1];
						int connectTimeout = Integer.parseInt(Utils.getSystemString("LIB:SYS:connectTimeOut"));
						int readTimeout = Integer.parseInt(Utils.getSystemString("LIB:SYS:readTimeOut"));
						byte[] resp = httpPost(dir + Utils.getSystemUrlNDK(6), "application/octet-stream", enc, responseCode, connectTimeout, readTimeout);
						
						// A failure marks the whole batch but the loop goes on, so the code
						// reported is the last error set. An exception, such as a missing JSON
						// key, leaves IABResultCodeError if nothing else was set.
						if (resp == null) {
							result = IABResultCodeNetworkError;
							hasError = true;
						} else {
							String s = new String(resp);
							JSONObject json = new JSONObject(s);
							int ret = json.getInt("result");
							int worth = json.getInt("worth");
							// Only results 0 and 1 are accepted. Both update money, but only 0
							// records the payment for tracking and calls
							// gameController_.onPurchased with the server's worth.
							if (ret != 0 && ret != 1) {
								result = IABResultCodeServerError;
								hasError = true;
							} else {
								money = json.getInt("money");
								if (ret == 0) {
									try {
										Track.payment(purchase.getSku(), worth, "JPY", 1);
									} catch (Throwable e) {
									}
									if (gameController_ != null) {
										try {
											gameController_.onPurchased(purchase.getOrderId(), purchase.getSku(), worth);
										} catch (Throwable e) {
										}
									}
								}
							}
						}
					}
					if (!hasError) {
						result = IABResultCodeSuccess;
					}
				} catch (Throwable e) {
				}
				Utils.traceInAppBilling("<After Exchange> result = " + result);
				
				// Consumption must be requested from the main thread, so it is posted to handler_
				// instead of run here.
				if (result == IABResultCodeSuccess) {
					GameActivity thiz = GameActivity.this;
					lastMoney_ = money;
					class ConsumeRequest implements Runnable {
						private List<Purchase> purchase_;
						private OnConsumeMultiFinishedListener listener_;
						ConsumeRequest(List<Purchase> purchase, OnConsumeMultiFinishedListener listener) {
							purchase_ = purchase;
							listener_ = listener;
						}
						public void run() {
							try {
								iabHelper_.consumeAsync(purchase_, listener_);
							} catch (Throwable e) {
							}
						}
					}
					thiz.handler_.post(new ConsumeRequest(purchase_, listener_));
				} else {
					if (notifyNdk_) {
						UIEvent e = new UIEvent(UIEvent.TypeIABFinished);
						e.code = result;
						EventQueue.postUIEvent(e);
					} else {
						EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
					}
				}
			}
		}
		new Thread(new Exchanger(purchase, listener, notifyNdk)).start();
	}
	
	/**
	 * Used for pending purchases at start-up and after update broadcasts. Non-empty inventory is
	 * exchanged without notifying native code; empty inventory or a failed query just returns the
	 * state to Enable.
	 */
	private final QueryInventoryFinishedListener gotInventoryListener_ = new QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isSuccess()) {
				List<Purchase> purchaseList = inventory.getAllPurchases();
				if (!purchaseList.isEmpty()) {
	                // 未消費の商品がある場合は消費処理を行う
	                exchangeMoney(purchaseList, pendingProductConsumeFinishedListener_, false);
				} else {
	                EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
				}
            } else {
                EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
            }
		}
	};
	
	/**
	 * Consumption results are ignored; billing returns to Enable either way.
	 */
	private final OnConsumeMultiFinishedListener pendingProductConsumeFinishedListener_ = new OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase>purchases, List<IabResult>results) {
            // 未消費商品の消費完了
            EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
        }
    };
    
	// 購入処理結果を受け取るリスナ
	private final OnIabPurchaseFinishedListener purchaseFinishedListener_ = new OnIabPurchaseFinishedListener() {
        // A successful purchase is exchanged and then consumed, with native code notified.
        // Response 7 triggers an inventory query through gotInventoryListenerAtPurchasing_.
        // Responses 1 and -1005 are reported as Canceled, and anything else as Error.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isSuccess()) {
                List<Purchase>purchaseList = new LinkedList<Purchase>();
                purchaseList.add(purchase);
                exchangeMoney(purchaseList, purchasedConsumeFinishedListener_, true);
            } else if (result.getResponse() == 7) {
            	try {
            		iabHelper_.queryInventoryAsync(gotInventoryListenerAtPurchasing_);
            	} catch (Throwable e) {
            	}
            } else {
            	UIEvent e = new UIEvent(UIEvent.TypeIABFinished);
            	if (result.getResponse() == 1 ||
            			result.getResponse() == -1005) {
            		e.code = IABResultCodeCanceled;
            	} else {
            		e.code = IABResultCodeError;
            	}
            	EventQueue.postUIEvent(e);
            }
        }
    };
    
    private final OnConsumeMultiFinishedListener purchasedConsumeFinishedListener_ = new OnConsumeMultiFinishedListener() {
        // Success only if every consume result succeeded; one failure reports IABResultCodeError
        // even though the server exchange has already counted the purchase.
        public void onConsumeMultiFinished(List<Purchase>purchaseList, List<IabResult>resultList) {
            boolean ok = true;
            for (int i = 0;i < resultList.size();i++) {
                IabResult result = resultList.get(i);
                if (result.isFailure()) {
                    ok = false;
                }
            }
            if (ok) {
            	UIEvent e = new UIEvent(UIEvent.TypeIABFinished);
            	e.code = IABResultCodeSuccess;
            	EventQueue.postUIEvent(e);
            } else {
            	UIEvent e = new UIEvent(UIEvent.TypeIABFinished);
            	e.code = IABResultCodeError;
            	EventQueue.postUIEvent(e);
            }
        }
    };

	/**
	 * Like gotInventoryListener_, but a server failure is reported to native code, and after
	 * consumption the result is IABResultCodePurchasing.
	 */
	private final QueryInventoryFinishedListener gotInventoryListenerAtPurchasing_ = new QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isSuccess()) {
				List<Purchase> purchaseList = inventory.getAllPurchases();
				if (!purchaseList.isEmpty()) {
	                exchangeMoney(purchaseList, pendingProductConsumeFinishedListenerAtPurchasing_, true);
				} else {
	                EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
				}
            } else {
                EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
            }
		}
	};
    
	/**
	 * Consume results are ignored; native code always gets IABResultCodePurchasing here.
	 */
	private final OnConsumeMultiFinishedListener pendingProductConsumeFinishedListenerAtPurchasing_ = new OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase>purchases, List<IabResult>results) {
        	// 購入済みで、未消費のアイテムがあった
        	UIEvent e = new UIEvent(UIEvent.TypeIABFinished);
        	e.code = IABResultCodePurchasing;
        	EventQueue.postUIEvent(e);
        }
    };
	
	/**
	 * Request code is a 31-based hash of the package name's bytes, kept to 16 bits. For "ab": 97,
	 * then 31 × 97 + 98 = 3105, and 3105 & 0xFFFF = 3105. Intermediate int overflow just wraps
	 * before the mask.
	 */
	private void onCreateIAB() {
		byte[] pkg = getPackageName().getBytes();
		iabRequestId_ = 0;
		for (int i = 0;i < pkg.length;i++) {
			iabRequestId_ = (31 * iabRequestId_ + (pkg[i] & 0xFF));
		}
		iabRequestId_ &= 0xFFFF;
		
		iabState_ = IABStateNone;
		iabHelper_ = new IabHelper(this);
	}
	
	/**
	 * Each step is guarded so a failure in one doesn't skip the other; both references are nulled
	 * afterwards.
	 */
	private void onDestroyIAB() {
        try {
            if (iabBroadcastReceiver_ != null) {
                unregisterReceiver(iabBroadcastReceiver_);
            }
        } catch (Throwable e) {
        }
        iabBroadcastReceiver_ = null;
        
        try {
            if (iabHelper_ != null) {
            	iabHelper_.disposeWhenFinished();
            }
        } catch (Throwable error) {
        }
        iabHelper_ = null;
	}

	/**
	 * These three only queue events, so they can be called from any thread; the state checks
	 * happen in execUIRequest.
	 */
	static void preparePurchase() {
		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABPrepare));
	}

	static void purchase(String productId) {
		UIEvent e = new UIEvent(UIEvent.TypeIABPurchase);
		e.productId = productId;
		EventQueue.postUIEvent(e);
	}

	static void flushPurchaseProcess() {
		UIEvent e = new UIEvent(UIEvent.TypeIABGetPendingProduct);
		EventQueue.postUIEvent(e);
	}
	
	/**
	 * iabHelper_ must exist, which holds from onCreateIAB until onDestroyIAB.
	 */
	private boolean onActivityResultIAB(int requestCode, int resultCode, android.content.Intent data) {
		return iabHelper_.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Writes the running tick period directly: 0 or negative becomes 1, and nothing happens when
	 * no activity is live.
	 */
	static void setUIInterval(int msec) {
		int num = msec;
		if (num < 1) {
			num = 1;
		}
		try {
			if (activity_ != null) {
				activity_.intervalAtAlive_ = num;
			}
		} catch (Throwable e) {
		}
	}
		
	/**
	 * Each of these setters only queues an event carrying its arguments; the layout or state
	 * changes on the next tick.
	 */
	static void setInputTextVisibility(boolean visible) {
		UIEvent e = new UIEvent(UIEvent.TypeInputTextSetVisibility);
		e.visible = visible;
		EventQueue.postUIEvent(e);
	}
	
	static void setInputTextFontSize(int size) {
		UIEvent e = new UIEvent(UIEvent.TypeInputTextSetFontSize);
		e.size = size;
		EventQueue.postUIEvent(e);
	}
	
	static void setInputTextLocation(int x, int y, int w, int h) {
		UIEvent e = new UIEvent(UIEvent.TypeInputTextSetLocation);
		e.location = new int[4];
		e.location[0] = x;
		e.location[1] = y;
		e.location[2] = w;
		e.location[3] = h;
		EventQueue.postUIEvent(e);
	}

	/**
	 * The request is dropped on the main thread if an input is already open.
	 */
	static void startInputText(String text, String hint, int displayMode, int inputMode, int limitChars) {
		UIEvent e = new UIEvent(UIEvent.TypeInputTextLaunch);
		e.text = text;
		e.hint = hint;
		e.displayMode = displayMode;
		e.inputMode = inputMode;
		EventQueue.postUIEvent(e);
	}

	static void cancelInputText() {
		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeInputTextCanceled));
	}

	static void setBrowserLocation(int x, int y, int w, int h) {
		UIEvent e = new UIEvent(UIEvent.TypeBrowserSetLocation);
		e.location = new int[4];
		e.location[0] = x;
		e.location[1] = y;
		e.location[2] = w;
		e.location[3] = h;
		EventQueue.postUIEvent(e);
	}

	static void openBrowser(String url, boolean recreate) {
		UIEvent e = new UIEvent(UIEvent.TypeBrowserOpen);
		e.url = url;
		e.recreate = recreate;
		EventQueue.postUIEvent(e);
	}

	/**
	 * Closing from here reports empty result and in-app parameter strings to onBrowserClosedNDK.
	 */
	static void closeBrowser() {
		UIEvent evt = new UIEvent(UIEvent.TypeBrowserClose);
		evt.resultWeb = "";
		evt.inAppParam = "";
		EventQueue.postUIEvent(evt);
	}

	static void chooseAccount() {
		UIEvent e = new UIEvent(UIEvent.TypeAccountStartChoosing);
		EventQueue.postUIEvent(e);
	}

	static void startProfileEdit(String name, int gender, int mode) {
		UIEvent e = new UIEvent(UIEvent.TypeProfileStart);
		e.name = name;
		e.gender = gender;
		e.profileMode = mode;
		EventQueue.postUIEvent(e);
	}

	static void startDialog(String title, String msg, int mode) {
		UIEvent e = new UIEvent(UIEvent.TypeDialogStart);
		e.title = title;
		e.msg = msg;
		e.dlgMode = mode;
		EventQueue.postUIEvent(e);
	}

	static void startIndicator(String msg, int x, int y) {
		UIEvent e = new UIEvent(UIEvent.TypeIndicatorStart);
		e.msg = msg;
		e.x = x;
		e.y = y;
		EventQueue.postUIEvent(e);
	}

	static void stopIndicator() {
		UIEvent e = new UIEvent(UIEvent.TypeIndicatorStop);
		EventQueue.postUIEvent(e);
	}

	/**
	 * type 1 and type 2 select the external offer walls; other values use the built-in view.
	 */
	static void startOfferwall(int type) {
		UIEvent e = new UIEvent(UIEvent.TypeOfferwallStart);
		e.offerType = type;
		EventQueue.postUIEvent(e);
	}
	
	/**
	 * Uses activity_, so it must be called while an activity is live. Errors from the tracking SDK
	 * are swallowed.
	 */
	static void initPartyTrack(int appId, String appKey) {
		try {
			Track.start(activity_, appId, appKey);
		} catch (Throwable e) {
		}
	}

	static void sendPartyTrackEvent(int evtId) {
		try {
			Track.event(evtId);
		} catch (Throwable e) {
		}
	}

	static void initAppDriver(boolean isTestMode, String launchOrder, int siteId, String siteKey) {
		try {
			ADAService.setup(activity_, siteId, siteKey);
		} catch (Throwable e) {
		}
	}

	/**
	 * Errors from the SDK are swallowed, so the caller's ok flag still becomes true and no end
	 * event follows a failed open.
	 */
	private static void launchAppDriverOfferwall(String uid, int mediaId) {
		try {
			ADAService.openOfferWall(activity_, mediaId, uid);
		} catch (Throwable e) {
		}
	}

	/**
	 * The launch parameters are kept statically so the onSDKReady callback, which may run after
	 * this method returns, can build the intent.
	 */
	private static String caMId_;
	private static String caMOwnerId_;
	private static String uid_;
	private static String caUrl_;
	private static String caApiKey_;
	private static String caAppKey_;
	private static String caLoadingMsg_;
	private static CARAdIdManager _carAdIdManager = null;
	
	/**
	 * Starts the ad-id manager and launches the offer wall activity once it reports ready. Errors
	 * while setting up are swallowed.
	 */
	private static void launchCARewardOfferwall(String mId, String mOwnerId,
			String uid, String url, String apiKey, String appKey, String loadingMsg) {
		try {
			caMId_ = mId;
			caMOwnerId_ = mOwnerId;
			uid_ = uid;
			caUrl_ = url;
			caApiKey_ = apiKey;
			caAppKey_ = appKey;
			caLoadingMsg_ = loadingMsg;
    
			_carAdIdManager = CARAdIdManager.getInstance( activity_.getApplicationContext(), new SDK.Listener() {
				@Override
				public void onSDKReady() {
	    			Intent intent = new Intent(activity_, CARMIntent.class);
	    			intent.putExtra("m_id", caMId_);
	    			intent.putExtra("m_owner_id", caMOwnerId_);
	    			intent.putExtra("user_id", uid_);
	    			intent.putExtra("url", caUrl_);
	    			intent.putExtra("api_key", caApiKey_);
	    			intent.putExtra("app_key", caAppKey_);
	    			intent.putExtra("loading_msg", caLoadingMsg_);

			        // The advertising id and limit-tracking flag are added only when getStatus
			        // returns 1.
			        if ( _carAdIdManager.getStatus() == 1 ) {
			        	intent.putExtra( "dpid", _carAdIdManager.getAdId() );
			        	intent.putExtra("deviceout", _carAdIdManager.getLimitAdTrackingEnabled());
			        }
					
	    			intent.putExtra("from_id", "FROM_ID");
	    			activity_.startActivity(intent);
				}
			});
			_carAdIdManager.start();
		} catch (Throwable e) {
		}
	}
	
	static void startVib() {
		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeStartVib));
	}
	
	static void stopVib() {
		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeStopVib));
	}
	
	/**
	 * Uses activity_ to start the activity even though it is an instance method; a failure is
	 * swallowed and wentToVideo_ stays set.
	 */
	private void launchVideoActivity(String path, boolean isStoppable, boolean askStop, String askMessage) {
		try {
			Intent intent = new Intent(this, VideoActivity.class);
			intent.putExtra("path", path);
			intent.putExtra("isStoppable", isStoppable);
			intent.putExtra("askStop", askStop);
			intent.putExtra("askMessage", askMessage);
			activity_.startActivity(intent);
		} catch (Throwable e) {
		}
	}

	static void playVideo(String path, boolean isStoppable, boolean askStop, String askMessage) {
		UIEvent e = new UIEvent(UIEvent.TypePlayVideo);
		e.path = path;
		e.isStoppable = isStoppable;
		e.askStop = askStop;
		e.msg = askMessage;
		EventQueue.postUIEvent(e);
	}
	
	static void startGPS() {
		UIEvent e = new UIEvent(UIEvent.TypeStartGPS);
		EventQueue.postUIEvent(e);
	}
	
	static void stopGPS() {
		UIEvent e = new UIEvent(UIEvent.TypeStopGPS);
		EventQueue.postUIEvent(e);
	}

	/* noah pass sdk */
	static void showNoahBanner()
	{
		// These Noah helpers only queue events; banner, offer, review, banner-wall and GUID work
		// all happen on the next tick.
		UIEvent e = new UIEvent(UIEvent.TypeNoahShowBanner);
		EventQueue.postUIEvent(e);		
	}
	static void hideNoahBanner()
	{
		UIEvent e = new UIEvent(UIEvent.TypeNoahHideBanner);
		EventQueue.postUIEvent(e);		
	}
	static void showNoahOffer()
	{	
		UIEvent e = new UIEvent(UIEvent.TypeNoahOffer);
		EventQueue.postUIEvent(e);		
	}
	static void showNoahReview()
	{
		UIEvent e = new UIEvent(UIEvent.TypeNoahReview);
		EventQueue.postUIEvent(e);		
	}
	static void showNoahBannerWall()
	{
		UIEvent e = new UIEvent(UIEvent.TypeNoahBannerWall);
		EventQueue.postUIEvent(e);		
	}
	static void setNoahGUID(String uid)
	{
		UIEvent e = new UIEvent(UIEvent.TypeNoahSetGUID);
		e.uid = uid;
		EventQueue.postUIEvent(e);		
	}
	/**
	 * Reads under the same lock as the availability listener; it dereferences activity_, so it
	 * needs a live activity.
	 */
	static boolean isAvailableShowRewardVideo( String zoneId ) {
		synchronized (GameActivity.class) {
			return activity_.availableGlossomAdsZoneIds.contains( zoneId );
		}
	}
	static void showRewardVideo( String zoneId ) {
		UIEvent e = new UIEvent( UIEvent.TypeNoahShowRewardVideo );
		e.zoneId = zoneId;
		EventQueue.postUIEvent( e );
	}

	/* External */
	// Kamcord
	static void kamcordStartRecording(){}
	/**
	 * These recording and sharing hooks have empty bodies, and the boolean queries always return
	 * false.
	 */
	static void kamcordStopRecording(){}
	static void kamcordPauseRecording(){}
	static void kamcordResumeRecording(){}
	static boolean kamcordIsRecording(){ return false; }
	static boolean kamcordIsPaused(){ return false; }
	static void kamcordShowView(){}
	static void kamcordShowWatchView(){}
	static void kamcordSetDefaultVideoTitle(String title){}
	static void kamcordSetDefaultYoutubeDescription(String description){}
	static void kamcordSetDefaultYoutubeKeywords(String keywords){}
	static void kamcordSetDefaultFacebookDescription(String description){}
	static void kamcordSetDefaultNicoNicoDescription(String description){}
	static void kamcordSetDefaultTweet(String tweet){}
	static void kamcordSetDefaultTwitterDescription(String description){}
	static boolean kamcordIsEnabled(){ return false; }
	static boolean kamcordIsWhitelisted(){ return false; }
	// Amazon
	public static void clearAmazonIabProduct(){}
	/**
	 * These store hooks have empty bodies and change nothing.
	 */
	public static void pushAmazonIabProduct(String product){}
	public static void flushAmazonIabProduct(){}
	public static void clearAmazonParameters(){}
	public static void pushAmazonParameters(String product){}
	public static void flushAmazonParameters(){}
	
	
	/**
	 * Bound through JNI to native code; a call made when the game library failed to load throws
	 * UnsatisfiedLinkError.
	 */
	public static native void onCreateNDK(byte[] path, byte[] osVersion, byte[] model, AssetManager assetManager);
	public static native void onStartNDK(int width, int height);
	public static native void onTouchDownNDK(int identifier, int x, int y);
	public static native void onTouchUpNDK(int identifier, int x, int y);
	public static native void onTouchMoveNDK(int identifier, int x, int y);
	public static native void onKeyUpNDK(int keyCode);
	public static native void onKeyDownNDK(int keyCode);
	public static native void onUITimerNDK();
	public static native void onResumeNDK(byte[] linkParameter);
	public static native void onSuspendNDK();
	public static native void onEndNDK();
	public static native void onDestroyNDK();
	public static native void onImeFinishedNDK(byte[] msg);
	public static native void onImeCanceledNDK();
	static native void onFinishVideo();
	public static native void onDialogNoNDK();
	public static native void onDialogYesNDK();
	public static native void onProfileIgnoredNDK(byte[] name, int gender);
	public static native void onProfileFinishedNDK(byte[] name, int gender);
	public static native void onProfileCanceledNDK();
	public static native void onAccountChoosenNDK(byte[] uid);
	public static native void onAccountCanceledNDK();
	public static native void onBrowserClosedNDK(byte[] resultWeb, byte[] inAppParam, byte[] cookie);
	static native void onIABFinished(int code, int money);
	/**
	 * Receives pitch, azimuth and roll in radians from the rotation listener, in that order.
	 */
	public static native void onUpdateGyro(float longitudinal, float latitudinal, float rotationAngle);
	public static native void setEnableGyro(boolean enabled);
	static native void updateGlobalPositoinNDK(float longitude, float latitude);
	public static native void registerIdNDK(byte[] regId);
	static native void notifyLocationErrorNDK(int rc);
	public static native void sendCheatDeviceReport(boolean isCheat);
	static native void onOfferwallEndNDK();
	static native String[] getAppDriverParamNDK();
	static native String[] getCARewardParamNDK();
	static native void notifyNoahState(boolean isAvailable, boolean isReady, boolean isBannerWallReady, boolean isNoticeOfferWall);
	static native void notifyNoahRewardNum(int numOfReward);
	static native void notifyNewNoahOffer(boolean newAvailable);
	static native void setNoahPassId(byte[] id);
	static native void finishNoahPassBannerNDK(int result);
	static native void finishNoahPassReviewNDK();
	static native void finishNoahPassShowingRewardVideoNDK( boolean isSuccess );


	static native boolean isNoahPassDebugMode();

	public static native String inputFilterNDK(byte[] text);
	public static native String inputableFilterNDK(byte[] text);
	public static native String nameLengthFilterNDK(byte[] name);
}
