// Stand-in for the in-app billing helper's Inventory: the SKUs the user owns, which here are none.
package com.android.vending.billing.util;

public class Inventory {

	public boolean hasPurchase(String sku) {
		return false;
	}
}
