package com.android.vending.billing;

import android.app.Activity;

/**
 * Stand-in for the store's in-app billing: no store is reached and nothing is charged. Every
 * purchase is answered unpaid; only a test's own call to setPaid makes it answer paid.
 */
public class BillingService {
	public interface OnPurchaseListener {
		void onPurchase(String sku, boolean paid);
	}
	
	private static boolean paid;
	
	public static void setPaid(boolean value) {
		paid = value;
	}
	
	public static void purchase(Activity activity, String sku, OnPurchaseListener listener) {
		listener.onPurchase(sku, paid);
	}
}
