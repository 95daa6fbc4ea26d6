/*
 * Parses one Play purchase JSON and keeps it with its signature; order id, product id and token
 * are read once here, and the raw JSON and signature are returned unchanged.
 */
package jp.co.obranix.framework.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play から受け取った購入情報
 */
public class Purchase {
	private final String originalJson_;
	private final String signature_;
	private final String orderId_;
	private final String sku_;
	private final String token_;

	Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		originalJson_ = jsonPurchaseInfo;
		signature_ = signature;
		// optString gives an empty string for a missing key, so absent fields read as empty, never
		// null; invalid JSON throws JSONException to the caller.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		orderId_ = o.optString("orderId");
		sku_ = o.optString("productId");
		token_ = o.optString("purchaseToken");
	}

	public String getOrderId() {
		return orderId_;
	}

	public String getSku() {
		return sku_;
	}

	String getToken() {
		return token_;
	}

	public String getOriginalJson() {
		return originalJson_;
	}

	public String getSignature() {
		return signature_;
	}
}
