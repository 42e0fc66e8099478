package com.soldevel.passport.model;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

/**
 * The device's id and MAC address, read through the game's activity (CometOptions.appActivity).
 */
public class DeviceHelper {

	/**
	 * The telephony device id; without one the MAC address; without that Settings.Secure.ANDROID_ID.
	 */
	public static String getDeviceID() {
		// Each fallback runs only when the previous source gave null or an empty string.
		Context ctx = CometOptions.appActivity.getApplicationContext();
		String device_id = CometPassport.getIMEI(ctx);
		if (TextUtils.isEmpty(device_id)) {
			device_id = getMac();
		}
		if (TextUtils.isEmpty(device_id)) {
			device_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Never null: when all three sources are empty, callers get an empty string.
		return device_id == null ? "" : device_id;
	}

	public static String getMac() {
		try {
			// Any exception becomes an empty string, so getDeviceID falls through to ANDROID_ID.
			return CometPassport.getLocalMacAddress(CometOptions.appActivity);
		} catch (Exception e) {
			Log.e("DeviceHelper", "no mac: " + e);
			return "";
		}
	}
}
