/*
 * Parses Google Play's purchase JSON once, in the constructor. It keeps the raw JSON and the
 * signature as given, plus the productId and purchaseToken read from the JSON.
 */
package com.soldevel.passport.model.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: the INAPP_PURCHASE_DATA JSON and its signature.
 */
public class Purchase {
	String m_sku;
	String m_token;
	String m_originalJson;
	String m_signature;

	/**
	 * Throws JSONException when the text isn't a JSON object; a missing productId or purchaseToken
	 * yields an empty string, not null.
	 */
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		m_originalJson = jsonPurchaseInfo;
		m_signature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		m_sku = o.optString("productId");
		m_token = o.optString("purchaseToken");
	}

	public String getSku() {
		return m_sku;
	}

	public String getOriginalJson() {
		return m_originalJson;
	}

	public String getSignature() {
		return m_signature;
	}

	/**
	 * Package-private; IabHelper.consumeAsync passes it to consumePurchase.
	 */
	String getToken() {
		return m_token;
	}

	public String toString() {
		return "Purchase:" + m_originalJson;
	}
}
