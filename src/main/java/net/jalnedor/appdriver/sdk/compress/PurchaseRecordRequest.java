/*
 * Describes an APPDRIVER_PAY_T request tagged "t" reporting one purchase to the API domain root,
 * with transaction, product, price, quantity and currency as extra parameters. The version comes
 * from the APPDRIVER_PROMOTION_VER property, and its absence throws ApiException.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class PurchaseRecordRequest extends ApiRequest {
	private final String transaction;
	private final String product;
	private final float price;
	private final int quantity;
	private final String priceCurrency;

	public PurchaseRecordRequest() {
		super(RequestType.APPDRIVER_PAY_T, "t");
		this.transaction = null;
		this.product = null;
		// 0l is a long literal, widened to the float 0.0.
		this.price = 0l;
		this.quantity = 0;
		this.priceCurrency = null;
	}

	/**
	 * orderId and sku are sent as transaction and product, and purchaseAmount as quantity.
	 */
	public PurchaseRecordRequest(String orderId, String sku, float price,
	        int purchaseAmount, String currencyCode) {
		super(RequestType.APPDRIVER_PAY_T, "t");
		this.transaction = orderId;
		this.product = sku;
		this.price = price;
		this.quantity = purchaseAmount;
		this.priceCurrency = currencyCode;
	}

	@Override
	protected final String getApiVersion() throws ApiException {
		String ver = new PropertyReader().getProperty("APPDRIVER_PROMOTION_VER");
		if (ver == null) {
			throw new ApiException("not find api version:APPDRIVER_PROMOTION_VER");
		}
		return ver;
	}

	@Override
	protected final String getApiPath(Context context) throws ApiException {
		return getApiDomain(context);
	}

	@Override
	protected final Map getExtraParams(Context context) {
		Map params = new HashMap();
		params.put("transaction", this.transaction);
		params.put("product", this.product);
		// Numbers go as text through String.valueOf: price 1.5f gives "1.5", 120f gives "120.0",
		// and quantity 3 gives "3".
		params.put("price", String.valueOf(this.price));
		params.put("quantity", String.valueOf(this.quantity));
		params.put("price_currency", priceCurrency);
		return params;
	}
}
