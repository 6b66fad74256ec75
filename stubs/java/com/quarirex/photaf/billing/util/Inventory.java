// Stand-in for the in-app billing helper's Inventory: the items the user owns, by SKU.
package com.quarirex.photaf.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** The purchase of the given SKU, or null when it is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.mSku, p);
	}
}
