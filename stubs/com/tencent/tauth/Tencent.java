// Stand-in for the Tencent QQ SDK's sign-in: login answers with standInOpenId, or cancels when it is null.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	/** The openid the next login answers with; null makes the login cancel. */
	public static String standInOpenId;

	private boolean sessionValid;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return sessionValid;
	}

	/**
	 * Answers at once, without the SDK's QQ login screen.
	 */
	public void login(Activity activity, String scope, IUiListener listener) {
		if (standInOpenId == null) {
			listener.onCancel();
			return;
		}
		JSONObject response = new JSONObject();
		try {
			response.put("openid", standInOpenId);
			response.put("expires_in", "7776000");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		sessionValid = true;
		listener.onComplete(response);
	}

	public void logout(Context context) {
		sessionValid = false;
	}
}
