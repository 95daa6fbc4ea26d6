/*
 * Drives Google Play in-app billing (API 3, one-time inapp items) through a bound service:
 * startSetup binds and asks isBillingSupported, and only a 0 answer marks setup done.
 * launchPurchaseFlow, queryInventoryAsync and consumeAsync require setup, throw after disposal and
 * claim one shared async slot, so no two overlap; the slot is freed once the outcome is known, and
 * a disposal deferred by disposeWhenFinished happens then. A purchase returns only when the host
 * forwards its activity result to handleActivityResult, while queries and consumes run on a new
 * thread and post their listener calls to the main looper.
 */
package jp.co.obranix.framework.iab;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Google Play のアプリ内課金サービス（API バージョン 3）を使う課金ヘルパ<br>
 * 署名の検証はしない（ゲームサーバーが購入ごとに検証する）
 */
public class IabHelper {
	// Google Play の応答コード
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// IabHelper 自身のエラー
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * All helper codes are negative, so IabResult.isSuccess, which accepts only 0, treats every
	 * one as a failure.
	 */
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final int IABHELPER_MISSING_TOKEN = -1007;
	static final int IABHELPER_UNKNOWN_ERROR = -1008;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private Context context_;
	private IInAppBillingService service_;
	private ServiceConnection serviceConn_;
	/**
	 * Bound to the main looper, so listener calls posted from the worker threads run on the UI
	 * thread.
	 */
	private final Handler handler_ = new Handler(Looper.getMainLooper());
	private boolean setupDone_;
	private boolean disposed_;
	private boolean asyncInProgress_;
	private boolean disposeAfterAsync_;
	/**
	 * Request code of the last launched purchase; results under other codes are ignored.
	 */
	private int requestCode_;
	private OnIabPurchaseFinishedListener purchaseListener_;

	public IabHelper(Context ctx) {
		context_ = ctx.getApplicationContext();
	}

	/**
	 * 課金サービスに接続し、アプリ内課金が使えるか調べる
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		// Only a successful earlier setup blocks a second call; a failed or still pending one
		// leaves the flag false.
		if (setupDone_) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		serviceConn_ = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				service_ = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (disposed_) {
					return;
				}
				service_ = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = service_.isBillingSupported(API_VERSION, context_.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Any nonzero code, including -1001 from a RemoteException, leaves setup undone;
				// the listener still gets that code.
				setupDone_ = response == BILLING_RESPONSE_RESULT_OK;
				if (listener != null) {
					listener.onIabSetupFinished(new IabResult(response));
				}
			}
		};

		// setPackage limits resolution to the Play Store app, and the query checks that it offers
		// the billing service before binding.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> services = context_.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services != null && !services.isEmpty()) {
			context_.bindService(serviceIntent, serviceConn_, Context.BIND_AUTO_CREATE);
		} else if (listener != null) {
			// 課金サービスが端末にない
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
		}
	}

	/**
	 * 実行中の非同期処理が終わってから破棄する
	 */
	public synchronized void disposeWhenFinished() {
		if (asyncInProgress_) {
			disposeAfterAsync_ = true;
		} else {
			dispose();
		}
	}

	private synchronized void dispose() {
		setupDone_ = false;
		if (serviceConn_ != null && context_ != null) {
			context_.unbindService(serviceConn_);
		}
		disposed_ = true;
		context_ = null;
		serviceConn_ = null;
		service_ = null;
		purchaseListener_ = null;
	}

	/**
	 * 購入画面を開く。結果は handleActivityResult から listener に渡る
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = service_.getBuyIntent(API_VERSION, context_.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// The slot is freed before the listener runs, so the listener may start another
				// operation at once.
				flagEndAsync();
				if (listener != null) {
					listener.onIabPurchaseFinished(new IabResult(response), null);
				}
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the Play screen starts, so handleActivityResult can match the code and
			// reach the listener.
			requestCode_ = requestCode;
			purchaseListener_ = listener;
			// The slot stays claimed until handleActivityResult runs for this code; until then
			// other operations throw.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			flagEndAsync();
			if (listener != null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED), null);
			}
		} catch (RemoteException e) {
			flagEndAsync();
			if (listener != null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION), null);
			}
		}
	}

	/**
	 * 購入画面の結果を受け取る。自分の requestCode でなければ false
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A foreign code returns false before any check, so hosts can pass every activity result
		// through here.
		if (requestCode != requestCode_) {
			return false;
		}
		checkNotDisposed();
		checkSetupDone("handleActivityResult");
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// Worked cases: no Intent gives -1002; RESULT_OK with code 0 and both strings gives 0 and
		// a Purchase; RESULT_OK with code 1 gives 1; RESULT_CANCELED gives -1005 whatever the
		// bundle holds; any other result code gives -1006.
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE);
		} else {
			// A missing RESPONSE_CODE reads as 0, so success then rests on resultCode and the two
			// strings.
			int responseCode = getResponseCodeFromBundle(data.getExtras());
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
				if (purchaseData == null || dataSignature == null) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR);
				} else {
					try {
						purchase = new Purchase(purchaseData, dataSignature);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK);
					} catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE);
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(responseCode);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED);
			} else {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE);
			}
		}
		if (purchaseListener_ != null) {
			purchaseListener_.onIabPurchaseFinished(result, purchase);
		}
		return true;
	}

	/**
	 * 所有中（未消費）の購入を別スレッドで問い合わせ、結果を UI スレッドで listener に渡す
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					response = queryPurchases(inv);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response);
				// Freed before posting, so the listener can start the next operation from its
				// callback.
				flagEndAsync();
				// If the helper was disposed meanwhile, the result is dropped and no callback
				// comes.
				if (!disposed_ && listener != null) {
					handler_.post(new Runnable() {
						public void run() {
							// The inventory is passed only on success; a failure gives null even
							// when earlier pages were read.
							listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Pages through owned items: each getPurchases call returns one page and a continuation token,
	 * and the loop ends on a missing or empty token. Example: two items with a token, then one
	 * item without, puts three purchases in inv and returns 0.
	 */
	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle ownedItems = service_.getPurchases(API_VERSION, context_.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (purchaseDataList == null || signatureList == null) {
				return IABHELPER_BAD_RESPONSE;
			}
			for (int i = 0; i < purchaseDataList.size(); i++) {
				// Inventory keys by SKU, so a repeated SKU replaces the earlier purchase.
				inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * 購入を別スレッドで消費し、結果を UI スレッドで listener に渡す
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		checkNotDisposed();
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// Consumed one at a time in list order; results match purchases by index, and a
				// failure does not stop the rest.
				for (Purchase purchase : purchases) {
					results.add(consume(purchase));
				}
				flagEndAsync();
				if (!disposed_ && listener != null) {
					handler_.post(new Runnable() {
						public void run() {
							listener.onConsumeMultiFinished(purchases, results);
						}
					});
				}
			}
		}).start();
	}

	private IabResult consume(Purchase purchase) {
		String token = purchase.getToken();
		// Purchase reads a missing purchaseToken as empty, so this gives -1007 without a service
		// call.
		if (token == null || token.length() == 0) {
			return new IabResult(IABHELPER_MISSING_TOKEN);
		}
		try {
			return new IabResult(service_.consumePurchase(API_VERSION, context_.getPackageName(), token));
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION);
		}
	}

	// 応答コードは Integer か Long で届く。無ければ成功
	private static int getResponseCodeFromBundle(Bundle b) {
		// Example: Integer 0 gives 0, Long 3 gives 3 after a cast, a missing key or null Bundle
		// gives 0, and any other type throws RuntimeException.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			return (int) ((Long) o).longValue();
		}
		throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
	}

	private void checkNotDisposed() {
		if (disposed_) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void checkSetupDone(String operation) {
		if (!setupDone_) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private synchronized void flagStartAsync(String operation) {
		if (asyncInProgress_) {
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation is in progress.");
		}
		asyncInProgress_ = true;
	}

	private synchronized void flagEndAsync() {
		asyncInProgress_ = false;
		// A deferred disposal happens here, on whichever thread ended the operation.
		if (disposeAfterAsync_) {
			dispose();
		}
	}
}
