// Stands in for the Google Play store app (package com.android.vending) and its in-app billing service (API version 3)
// on the device. register(app) installs it the way the device has it: a service that answers the bind intent
// com.android.vending.billing.InAppBillingService.BIND, and the buy screen that the service's buy intent opens.
// It answers unpaid: every buy screen ends canceled (RESULT_CANCELED, RESPONSE_CODE 1). Only a test's own call changes
// that: pay() makes the next buys go through; hold(sku) gives the user a paid purchase the app never consumed (the
// store's PURCHASES_UPDATED broadcast about it is the test's to send); billingUnsupported() makes the service refuse
// in-app billing. A paid buy is owned until consumePurchase gets its token; buying an owned item answers 7
// (ITEM_ALREADY_OWNED). Purchases are signed (SHA1withRSA) with the app's licence key pair, whose public half the game
// server stand-in checks them with.
package jp.co.obranix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

public final class PlayStore extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
	private static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";
	private static final ComponentName SERVICE = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

	// the app's licence key pair (Play console); the store signs with the private half
	private static final KeyPair KEYS = newKeys();

	private static PlayStore store_;

	private final Application app_;
	private Activity top_;
	private boolean paid_;
	private boolean supported_ = true;
	private int orders_;
	private int buys_;
	// unconsumed purchases by token: the purchase data and its signature
	private final Map<String, String[]> owned_ = new LinkedHashMap<String, String[]>();

	private PlayStore(Application app) {
		app_ = app;
	}

	/** Installs the store on this device (one per launch): it starts unpaid, owning nothing. */
	public static synchronized PlayStore register(Application app) {
		store_ = new PlayStore(app);
		Intent bind = new Intent(BIND_ACTION).setPackage(SERVICE.getPackageName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(SERVICE);
		shadowOf(app.getPackageManager()).addIntentFilterForService(SERVICE, new IntentFilter(BIND_ACTION));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, SERVICE, store_);
		app.registerReceiver(store_.buyScreen_, new IntentFilter(BUY_ACTION), Context.RECEIVER_NOT_EXPORTED);
		final PlayStore store = store_;
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {
				synchronized (PlayStore.class) {
					store.top_ = a;
				}
			}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {
				synchronized (PlayStore.class) {
					if (store.top_ == a) {
						store.top_ = null;
					}
				}
			}
		});
		return store_;
	}

	/** Test's call: from now on buys are paid. */
	public static synchronized void pay() {
		store_.paid_ = true;
	}

	/** Test's call: the service answers that in-app billing is unsupported (3). */
	public static synchronized void billingUnsupported() {
		store_.supported_ = false;
	}

	/** Test's call: the user owns a paid purchase of sku that was never consumed (a buy cut short, or made outside the app). */
	public static synchronized void hold(String sku) {
		store_.own(sku, "");
	}

	/** The skus the user owns and has not consumed. */
	public static synchronized List<String> owned() {
		return store_.ownedSkus();
	}

	/** The public half of the app's licence key: the game server checks signatures with it. */
	public static PublicKey licenceKey() {
		return KEYS.getPublic();
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		synchronized (PlayStore.class) {
			return supported(apiVersion, packageName, type) ? 0 : 3;
		}
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		synchronized (PlayStore.class) {
			Bundle b = new Bundle();
			if (!supported(apiVersion, packageName, type)) {
				b.putInt("RESPONSE_CODE", 3);
			} else if (sku == null || sku.isEmpty()) {
				b.putInt("RESPONSE_CODE", 5);
			} else if (ownedSkus().contains(sku)) {
				b.putInt("RESPONSE_CODE", 7);
			} else {
				Intent buy = new Intent(BUY_ACTION).setPackage(app_.getPackageName()).setIdentifier("buy" + ++buys_)
						.putExtra("sku", sku).putExtra("payload", developerPayload);
				b.putInt("RESPONSE_CODE", 0);
				b.putParcelable("BUY_INTENT", PendingIntent.getBroadcast(app_, buys_, buy, PendingIntent.FLAG_IMMUTABLE));
			}
			return b;
		}
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		synchronized (PlayStore.class) {
			Bundle b = new Bundle();
			if (!supported(apiVersion, packageName, type)) {
				b.putInt("RESPONSE_CODE", 3);
				return b;
			}
			ArrayList<String> data = new ArrayList<String>(), sigs = new ArrayList<String>();
			for (String[] p : owned_.values()) {
				data.add(p[0]);
				sigs.add(p[1]);
			}
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ownedSkus());
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
			return b;
		}
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		synchronized (PlayStore.class) {
			if (!supported(apiVersion, packageName, "inapp")) {
				return 3;
			}
			return owned_.remove(purchaseToken) != null ? 0 : 8;
		}
	}

	// the buy screen: it opens when the app sends the buy intent, and closes with its result to the activity that sent it
	private final BroadcastReceiver buyScreen_ = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent buy) {
			Activity top;
			Intent result = new Intent();
			int resultCode;
			synchronized (PlayStore.class) {
				top = top_;
				if (paid_) {
					String[] p = own(buy.getStringExtra("sku"), buy.getStringExtra("payload"));
					result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", p[0]).putExtra("INAPP_DATA_SIGNATURE", p[1]);
					resultCode = Activity.RESULT_OK;
				} else {
					result.putExtra("RESPONSE_CODE", 1);
					resultCode = Activity.RESULT_CANCELED;
				}
			}
			if (top == null) {
				return;
			}
			ShadowActivity screen = shadowOf(top);
			ShadowActivity.IntentSenderRequest request = screen.getLastIntentSenderRequest();
			if (request != null && buy.filterEquals(shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent())) {
				screen.callOnActivityResult(request.requestCode, resultCode, result);
			}
		}
	};

	private ArrayList<String> ownedSkus() {
		ArrayList<String> skus = new ArrayList<String>();
		for (String[] p : owned_.values()) {
			skus.add(sku(p[0]));
		}
		return skus;
	}

	private boolean supported(int apiVersion, String packageName, String type) {
		return supported_ && apiVersion >= 3 && "inapp".equals(type) && app_.getPackageName().equals(packageName);
	}

	private String[] own(String sku, String payload) {
		try {
			String token = UUID.randomUUID().toString();
			JSONObject o = new JSONObject();
			o.put("orderId", String.format("GPA.1234-5678-9012-%05d", ++orders_));
			o.put("packageName", app_.getPackageName());
			o.put("productId", sku);
			o.put("purchaseTime", System.currentTimeMillis());
			o.put("purchaseState", 0);
			o.put("developerPayload", payload);
			o.put("purchaseToken", token);
			String data = o.toString();
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(KEYS.getPrivate());
			s.update(data.getBytes("UTF-8"));
			String[] p = new String[] { data, Base64.getEncoder().encodeToString(s.sign()) };
			owned_.put(token, p);
			return p;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sku(String data) {
		try {
			return new JSONObject(data).getString("productId");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static KeyPair newKeys() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
