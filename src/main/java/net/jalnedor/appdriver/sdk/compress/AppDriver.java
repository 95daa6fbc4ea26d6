package net.jalnedor.appdriver.sdk.compress;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.jalnedor.appdriver.sdk.ADAService;
import net.jalnedor.appdriver.sdk.ADAServiceOption;

/**
 * The main entry point to the AppDriver SDK
 * 
 */
public final class AppDriver {

	private static AppDriver instance = null;

	/**
	 * Open an offer wall view, which can be attached to any view group
	 * 
	 * @param activity the activity which creates the frame layout
	 * @param mediaId the unique identifier of a media
	 * @param userId le unique identifier of a i-user
	 * @return a frame layout which contains the offer wall view, or null if error happens
	 * @see FrameLayout
	 */
	public static FrameLayout openOfferWallView(Activity activity, int mediaId, String userId) {
		// Stays null whenever the switch is off, the view is not ready, or anything throws, so
		// callers must null-check.
		FrameLayout view = null;

		try {
			Log.i("appdriver-log", "AppDriver SDK open OfferWall start");
			if (SystemSettings.getInstance(activity).isSuperSwitchEnabled()) {
				Bundle params = new Bundle();
				params.putInt("media_id", mediaId);
				params.putString("identifier", userId);
				params.putString("requestType", RequestType.REWARD_INDEX_I.name());
				// Runs on the calling thread, unlike openOfferWall, which hands its work to a
				// background executor.
				RewardView rw = new RewardView(params);
				if (rw.isReady()) {
					view = rw.getLayout(activity);
				}
			}
			Log.i("appdriver-log", "AppDriver SDK open OfferWall end");
		} catch (ApiException e) {
			Log.e("appdriver-log", "AppDriver SDK open OfferWall failed!", e);
		} catch (Throwable t) {
			Log.e("appdriver-log", "AppDriver SDK internal error", t);
		}
		return view;
	}

	/**
	 * Get the current screen orientation
	 * 
	 * @param context the context the view will be drawn on
	 * @return landscape or portrait
	 */
	private static String getOrientation(Context context) {
		// Any orientation other than landscape, including undefined, maps to portrait.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ADAService.REWARD_LANDSCAPE : ADAService.REWARD_PORTRAIT;
	}

	/**
	 * Get the unique object of the class
	 * 
	 * @return a AppDriver instance
	 */
	public synchronized static AppDriver getInstance() {
		// Lazy singleton. The synchronized modifier keeps two threads from creating separate
		// instances.
		if (instance == null) {
			instance = new AppDriver();
		}
		return instance;
	}

	/**
	 * Constructs an AppDriver instance
	 */
	private AppDriver() {
	}

	/**
	 * Setup the SDK with given information
	 * 
	 * @param activity the activity context which app driver should perform inside 
	 * @param mediaId the unique identifier of a media
	 * @param siteKey the key of the media's site
	 * @param env 1 to work in the sandbox, else 0
	 * @param option the option settings, or null
	 */
	private void setup(Activity activity, int mediaId, String siteKey, int env, ADAServiceOption option) {
		try {
			// The application context is stored so settings do not keep the activity alive. The
			// activity itself goes only to SetupTask.
			Context context = activity.getApplicationContext();
			if(option != null) {
				// initialize must run before any getInstance call that reads mode, debug flag,
				// uuid or refresh time.
				SystemSettings.initialize(context, mediaId, siteKey, option.getMode(), env);
				SystemSettings.getInstance(context).setDebugFlag(option.isVerboseMode());
				SystemSettings.getInstance(context).setUuid(option.getIdentifier());
				SystemSettings.getInstance(context).setRefreshTime(option.getRefreshTime());
			} else {
				// Without options the mode is MODE_REWORD. SetupTask then skips referral storage
				// and achievement requests.
				SystemSettings.initialize(context, mediaId, siteKey, ADAService.MODE_REWORD, env);
			}
			
			// A fresh single-thread executor per call. shutdown lets the queued task finish, then
			// the thread exits.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(new SetupTask(this, context, activity));
			executor.shutdown();

		} catch (ApiException e) {
			Log.e("appdriver-log", "AppDriver SDK setup failed", e);
		} catch (Throwable t) {
			Log.e("appdriver-log", "AppDriver SDK internal error", t);
		}
	}

	/**
	 * The method to start different kinds of ads requests
	 * 
	 * @param activity the activity the ad request should render the ad view on
	 * @param extras the extra parameters generated
	 */
	private void startRequest(Activity activity, Bundle extras) {
		// OpenOfferWallTask may block on fetching settings, so it runs here off the UI thread and
		// posts the launch back to the main looper.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new OpenOfferWallTask(this, activity, extras));
		executor.shutdown();
	}

	/**
	 * Issue a multiple achievement request for a product
	 * 
	 * @param context the context which the achievement should perform inside
	 */
	public static void requestMultiAchieve(Context context) {
		// If the context cannot be recovered from the reference, the method returns without
		// sending or logging anything.
		ContextRef contextRef = new ContextRef(context);

		try {
			Context ctx = (Context) contextRef.contextRef.get();
			if (ctx != null) {
				int mode = SystemSettings.getInstance(ctx).getMode();
				PreferenceStore store = new PreferenceStore(ctx);
				// These values are stored by SetupTask from the launching intent's URI. Without
				// them no request is queued.
				String clickId = store.getString("click_id", null);
				String advertisement = store.getString("advertisement", null);
				// Checks that every bit of MODE_PROMOTION is set in mode, so other bits may be on
				// as well.
				if ((mode & ADAService.MODE_PROMOTION) == ADAService.MODE_PROMOTION) {
					if (clickId == null || advertisement == null) {
						Log.w("appdriver-log", "missing required parameter for multiAchieve request");
					} else {
						RequestQueueRunner runner = contextRef.buildFetcher(ctx);
						runner.enqueue(new MultiAchieveRequest(advertisement, clickId));
						ExecutorService executor = Executors.newSingleThreadExecutor();
						executor.execute(runner);
						executor.shutdown();
					}
				} else {
					Log.w("appdriver-log", "can not execute under indicated mode");
				}
			}
		} catch (ApiException e) {
			Log.e("appdriver-log", "Communication failed", e);
		} catch (Throwable t) {
			Log.e("appdriver-log", "AppDriver SDK internal error", t);
		}
	}

	/**
	 * Issue an action request which will be performed inside 
	 * 
	 * @param context the context which the achievement should perform inside
	 * @param actionName the action name which the request is about
	 */
	public static void requestAction(Context context, String actionName) {
		ContextRef contextRef = new ContextRef(context);

		try {
			Context ctx = (Context) contextRef.contextRef.get();
			if (ctx != null) {
				int mode = SystemSettings.getInstance(ctx).getMode();
				if ((mode & ADAService.MODE_PROMOTION) == ADAService.MODE_PROMOTION) {
					PreferenceStore store = new PreferenceStore(ctx);
					// The runner starts with the queue restored from preferences, and this request
					// is appended after it.
					RequestQueueRunner runner = new RequestQueueRunner((Context) contextRef.contextRef.get(), store.restoreRequestQueue());
					runner.enqueue(new AchieveRequest(actionName));
					ExecutorService executor = Executors.newSingleThreadExecutor();
					executor.execute(runner);
					executor.shutdown();
				} else {
					Log.w("appdriver-log", "can not execute under indicated mode");
				}
			}
		} catch (ApiException e) {
			Log.e("appdriver-log", "Communication failed", e);
		} catch (Throwable t) {
			Log.e("appdriver-log", "AppDriver SDK internal error", t);
		}
	}

	/**
	 * Issue an action request which will be performed inside with additional data as param
	 * 
	 * @param context the context which the achievement should perform inside
	 * @param actionName the action name which the request is about
	 * @param data the data for this request
	 */
	public static void requestActionWithData(Context context, String actionName, String data) {
		ContextRef contextRef = new ContextRef(context);

		try {
			Context ctx = (Context) contextRef.contextRef.get();
			if (ctx != null) {
				int mode = SystemSettings.getInstance(ctx).getMode();
				if ((mode & ADAService.MODE_PROMOTION) == ADAService.MODE_PROMOTION) {
					RequestQueueRunner runner = contextRef.buildFetcher(ctx);
					runner.enqueue(new AchieveRequest(actionName, data));
					ExecutorService executor = Executors.newSingleThreadExecutor();
					executor.execute(runner);
					executor.shutdown();
				} else {
					Log.w("appdriver-log", "can not execute under indicated mode");
				}
			}
		} catch (ApiException e) {
			Log.e("appdriver-log", "Communication failed", e);
		} catch (Throwable t) {
			Log.e("appdriver-log", "AppDriver SDK internal error", t);
		}
	}

	/**
	 * Issue a purchase request which will be performed inside 
	 * 
	 * @param context the context which the achievement should perform inside
	 * @param transactionId sales transaction id
	 * @param productId product id
	 * @param price price of the product
	 * @param quantity quantity of the product
	 * @param currency currency code
	 */
	public static void requestPurchase(Context context, String transactionId, String productId, float price, int quantity, String currency) {
		ContextRef contextRef = new ContextRef(context);

		try {
			Context ctx = (Context) contextRef.contextRef.get();
			if (ctx != null) {
				RequestQueueRunner runner = contextRef.buildFetcher(ctx);
				int mode = SystemSettings.getInstance(ctx).getMode();
				// Any positive mode passes. A mode with neither the GYRO nor the PROMOTION bit
				// still starts the runner with nothing new queued.
				if (mode > 0) {
					// The two checks are independent, so with both bits set the purchase is queued
					// twice, once per request type.
					if ((mode & ADAService.MODE_GYRO) == ADAService.MODE_GYRO) {
						runner.enqueue(new GyroPayRequest(transactionId, productId, price, quantity, currency));
					}
					if ((mode & ADAService.MODE_PROMOTION) == ADAService.MODE_PROMOTION) {
						runner.enqueue(new PurchaseRecordRequest(transactionId, productId, price, quantity, currency));
					}
					ExecutorService executor = Executors.newSingleThreadExecutor();
					executor.execute(runner);
					executor.shutdown();
				} else {
					Log.w("appdriver-log", "can not execute under indicated mode");
				}
			}
		} catch (ApiException e) {
			Log.e("appdriver-log", "Communication failed", e);
		}
	}

	/**
	 * Issue a registration achievement request

	 * @param context the context which the achievement should perform inside
	 * @param uid the unique identifier of a i-user account
	 */
	public static void requestMonthlyIn(Context context, String uid) {
		ContextRef contextRef = new ContextRef(context);

		try {
			Context ctx = (Context) contextRef.contextRef.get();
			if (ctx != null) {
				int mode = SystemSettings.getInstance(ctx).getMode();
				if ((mode & ADAService.MODE_GYRO) == ADAService.MODE_GYRO) {
					RequestQueueRunner runner = contextRef.buildFetcher(ctx);
					runner.enqueue(new GyroMonthlyInRequest(uid));
					ExecutorService executor = Executors.newSingleThreadExecutor();
					executor.execute(runner);
					executor.shutdown();
				} else {
					Log.w("appdriver-log", "can not execute under indicated mode");
				}
			}
		} catch (ApiException e) {
			Log.e("appdriver-log", "Communication failed", e);
		} catch (Throwable t) {
			Log.e("appdriver-log", "AppDriver SDK internal error", t);
		}
	}

	/**
	 * Issue an unregistration request
	 * 
	 * @param context the context which the advice request should run inside 
	 * @param uid the unique identifier of a i-user account
	 */
	public static void requestMonthlyOut(Context context, String uid) {
		ContextRef contextRef = new ContextRef(context);

		try {
			Context ctx = (Context) contextRef.contextRef.get();
			if (ctx != null) {
				int mode = SystemSettings.getInstance(ctx).getMode();
				if ((mode & ADAService.MODE_GYRO) == ADAService.MODE_GYRO) {
					RequestQueueRunner runner = contextRef.buildFetcher(ctx);
					runner.enqueue(new GyroMonthlyOutRequest(uid));
					ExecutorService executor = Executors.newSingleThreadExecutor();
					executor.execute(runner);
					executor.shutdown();
				} else {
					Log.w("appdriver-log", "can not execute under indicated mode");
				}
			}
		} catch (ApiException e) {
			Log.e("appdriver-log", "Communication failed", e);
		} catch (Throwable t) {
			Log.e("appdriver-log", "AppDriver SDK internal error", t);
		}
	}

	/**
	 * Show a list of cross ad campaigns
	 * 
	 * @param host the parent activity
	 * @param mediaId : the unique identifier of a media
	 */
	public final void showCrossWall(Activity host, int mediaId) {
		// Orientation is read at call time. Rotating afterwards does not change the requested
		// wall.
		showCrossWallOriented(host, mediaId, getOrientation(host));
	}
	
	/**
	 * Startup the AppDriver service
	 * 
	 * @param activity the activity the SDK is started from
	 * @param mediaId the unique identifier of a media
	 * @param siteKey the key of the media's site
	 */
	public final void start(Activity activity, int mediaId, String siteKey) {
		// env 0 selects the live environment; the sandbox variants pass 1.
		setup(activity, mediaId, siteKey, 0, null);
	}

	/**
	 * Retrieve a specific campaign
	 * 
	 * @param activity the activity the specific campaign should be shown on
	 * @param mediaId the unique identifier of a media
	 * @param userId the unique identifier of a i-user
	 * @param campaignId the unique identifier of a campaign
	 */
	public final void retrieveCampaign(Activity activity, int mediaId, String userId, int campaignId) {
		Bundle params = new Bundle();
		params.putInt("media_id", mediaId);
		params.putString("identifier", userId);
		params.putInt("campaign_id", campaignId);
		params.putString("requestType", RequestType.REWARD_RETRIEVE_R.name());
		startRequest(activity, params);
	}

	/**
	 * Open the offer wall for a specific item
	 * 
	 * @param activity the activity the offer wall should be shown on
	 * @param mediaId the unique identifier of a media
	 * @param userId the unique identifier of a i-user
	 * @param itemId the product identifier of an item
	 * @param itemPrice the price of the item
	 * @param itemName the name of the item
	 * @param imageUrl the url of the item image
	 */
	public final void openOfferWallForItem(Activity activity, int mediaId, String userId, String itemId, int itemPrice, String itemName, String imageUrl) {
		Bundle params = new Bundle();
		params.putInt("media_id", mediaId);
		params.putString("identifier", userId);
		params.putString("item_identifier", itemId);
		params.putInt("item_price", itemPrice);
		params.putString("item_name", itemName);
		params.putString("item_image", imageUrl);
		params.putString("requestType", RequestType.REWARD_INDEX_I.name());
		startRequest(activity, params);
	}

	/**
	 * Startup the AppDriver service
	 * 
	 * @param activity the activity which will inflate the ad view with given options
	 * @param mediaId the unique identifier of a media
	 * @param siteKey the key of the media's site
	 * @param option the option settings
	 * @see ADAServiceOption
	 */
	public final void startWithOption(Activity activity, int mediaId, String siteKey, ADAServiceOption option) {
		setup(activity, mediaId, siteKey, 0, option);
	}

	/**
	 * Show an interstitial page based on oriented screen
	 * 
	 * @param host the parent activity
	 * @param mediaId : the unique identifier of a media
	 */
	public final void showInterstitial(Activity host, int mediaId) {
		showInterstitialOriented(host, mediaId, getOrientation(host));
	}
	
	/**
	 * Startup the AppDriver service in the sandbox
	 * 
	 * @param activity the activity which the service should inflate the ad view on
	 * @param mediaId the unique identifier of a media
	 * @param siteKey the key of the media's site
	 */
	public final void startInSandbox(Activity activity, int mediaId, String siteKey) {
		setup(activity, mediaId, siteKey, 1, null);

	}

	/**
	 * Click a specific campaign
	 * 
	 * @param activity the activity which the service should inflate the ad view on
	 * @param mediaId the unique identifier of a media
	 * @param userId the unique identifier of a i-user
	 * @param campaignId the unique identifier of a campaign
	 */
	public final void clickCampaign(Activity activity, int mediaId, String userId, int campaignId) {
		Bundle params = new Bundle();
		params.putInt("media_id", mediaId);
		params.putString("identifier", userId);
		params.putInt("campaign_id", campaignId);
		params.putString("requestType", RequestType.REWARD_CLICK_C.name());
		startRequest(activity, params);

	}

	/**
	 * Startup the AppDriver service in the sandbox with custom options
	 * 
	 * @param activity the activity which the service should inflate the ad view on
	 * @param mediaId the unique identifier of a media
	 * @param siteKey the key of the media's site
	 * @param option the customized options
	 * @see ADAServiceOption
	 */
	public final void startInSandboxWithOption(Activity activity, int mediaId, String siteKey, ADAServiceOption option) {
		setup(activity, mediaId, siteKey, 1, option);
	}

	/**
	 * Issue an action request with the default thanks data
	 * 
	 * @param context the context which the request should be performed inside
	 * @param actionName the action name of the request
	 */
	public final void requestActionWithThanks(Context context, String actionName) {
		// The data sent is the DEFAULT_THANKS property, not caller input.
		requestActionWithData(context, actionName, (new PropertyReader()).getProperty("DEFAULT_THANKS"));
	}

	/**
	 * Show the offer wall in the reward activity
	 * 
	 * @param activity the activity which starts the reward activity
	 * @param mediaId the unique identifier of a media
	 * @param userId the unique identifier of a i-user
	 */
	public final void openOfferWall(Activity activity, int mediaId, String userId) {
		Bundle params = new Bundle();
		params.putInt("media_id", mediaId);
		params.putString("identifier", userId);
		params.putString("requestType", RequestType.REWARD_INDEX_I.name());
		startRequest(activity, params);
	}

	/**
	 * Show an inner activity for cross ad campaigns based on a given orientation
	 * 
	 * @param host the parent activity
	 * @param mediaId : the unique identifier of a media
	 * @param orientation : the oriented screen
	 */
	public final void showCrossWallOriented(Activity host, int mediaId, String orientation) {
		Bundle params = new Bundle();
		// Cross-wall and interstitial requests carry the media id under "cross_media_id", not
		// "media_id".
		params.putInt("cross_media_id", mediaId);
		params.putString("orientation", orientation);
		params.putString("requestType", RequestType.REWARD_CROSSWALL_XI.name());

		startRequest(host, params);
	}
	
	/**
	 * Show an inner activity for interstitial campaigns based on given orientation
	 * 
	 * @param host the parent activity
	 * @param mediaId : the unique identifier of a media
	 * @param orientation : the oriented screen
	 */
	public final void showInterstitialOriented(Activity host, int mediaId, String orientation) {
		Bundle params = new Bundle();
		params.putInt("cross_media_id", mediaId);
		params.putString("orientation", orientation);
		params.putString("requestType", RequestType.REWARD_INTERSTATIAL_SI.name());

		startRequest(host, params);
	}
	
}
