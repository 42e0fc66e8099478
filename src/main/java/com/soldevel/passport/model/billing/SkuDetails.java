/*
 * Parses one product's JSON into id, title, currency and price, keeping the raw text for toString;
 * missing keys give empty strings or zero, and text that is not a JSON object throws
 * JSONException.
 */
package com.soldevel.passport.model.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product of the SKU_DETAILS_LIST that Google Play's getSkuDetails returns.
 */
public class SkuDetails {
	String m_sku;
	String m_title;
	String m_cur;
	float m_amount;
	String m_json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		m_json = jsonSkuDetails;
		JSONObject o = new JSONObject(jsonSkuDetails);
		m_sku = o.optString("productId");
		m_title = o.optString("title");
		m_cur = o.optString("price_currency_code");
		// Micros to units, as a float: 990000 becomes 0.99.
		m_amount = o.optLong("price_amount_micros") / 1e6f;
	}

	public String getSku() {
		return m_sku;
	}

	public String getTitle() {
		return m_title;
	}

	public String getCur() {
		return m_cur;
	}

	public float getAmount() {
		return m_amount;
	}

	public String toString() {
		return "SkuDetails:" + m_json;
	}
}
