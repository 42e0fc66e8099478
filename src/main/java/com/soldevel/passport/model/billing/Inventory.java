package com.soldevel.passport.model.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What queryInventory found: the product details and the owned (verified, not yet consumed) purchases.
 */
public class Inventory {
	/**
	 * Filled only by queryInventory. Both getters answer null for a sku that is not present.
	 */
	Map<String, SkuDetails> m_skuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> m_purchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return m_skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return m_purchaseMap.get(sku);
	}

	public List<String> getAllOwnedSkus() {
		// A copy, so changing the list leaves the inventory untouched.
		return new ArrayList<String>(m_purchaseMap.keySet());
	}
}
