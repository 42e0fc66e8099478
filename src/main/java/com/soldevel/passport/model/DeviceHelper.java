package com.soldevel.passport.model;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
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
		Context ctx = CometOptions.appActivity.getApplicationContext();
		String device_id = null;
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			device_id = tm.getDeviceId();
		} catch (Exception e) {
			Log.e("DeviceHelper", "no device id: " + e);
		}
		if (TextUtils.isEmpty(device_id)) {
			device_id = getMac();
		}
		if (TextUtils.isEmpty(device_id)) {
			device_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return device_id == null ? "" : device_id;
	}

	public static String getMac() {
		try {
			WifiManager wifi = (WifiManager) CometOptions.appActivity.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			Log.e("DeviceHelper", "no mac: " + e);
			return "";
		}
	}
}
