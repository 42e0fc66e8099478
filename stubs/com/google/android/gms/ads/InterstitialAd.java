// Stand-in for Google Mobile Ads' interstitial: loading finishes on the main looper (loaded when an ad
// unit id is set); closeShownAd() lets a test close the ad that is showing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
	private static InterstitialAd sShown;

	private String adUnitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			loaded = adUnitId != null && adUnitId.length() > 0;
			if (listener == null) {
				return;
			}
			if (loaded) {
				listener.onAdLoaded();
			} else {
				listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		Log.i("InterstitialAd", "show " + adUnitId);
		// Nothing is displayed; the listener hears only onAdClosed, and only from closeShownAd().
		sShown = this;
	}

	public static void closeShownAd() {
		InterstitialAd ad = sShown;
		sShown = null;
		if (ad != null && ad.listener != null) {
			ad.listener.onAdClosed();
		}
	}
}
