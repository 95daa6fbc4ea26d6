/*
 * Holds owned purchases keyed by SKU in insertion order; a repeated SKU replaces the entry in
 * place, and getAllPurchases returns a fresh copy.
 */
package jp.co.obranix.framework.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 所有中（未消費）の購入の一覧
 */
public class Inventory {
	private final Map<String, Purchase> purchaseMap_ = new LinkedHashMap<String, Purchase>();

	Inventory() {
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchaseMap_.values());
	}

	void addPurchase(Purchase p) {
		purchaseMap_.put(p.getSku(), p);
	}
}
