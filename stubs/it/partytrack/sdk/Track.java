// Stand-in for the Partytrack ad tracking SDK: logs what it is given.
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public class Track {
	private static final String TAG = "Track";

	public static void start(Context context, int appId, String appKey) {
		Log.i(TAG, "start " + appId + " " + appKey);
	}

	public static void payment(String itemName, float price, String currency, int count) {
		Log.i(TAG, "payment " + itemName + " " + price + " " + currency + " " + count);
	}
}
