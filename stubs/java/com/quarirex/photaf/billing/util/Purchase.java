// Stand-in for the in-app billing helper's Purchase: one owned item.
package com.quarirex.photaf.billing.util;

public class Purchase {
	String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}
}
