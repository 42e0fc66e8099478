/*
 * Shows one full-screen interstitial ad and closes itself when the ad is closed or fails to load.
 * onCreate starts loading with the ad unit id from PassportHelper and registers the listener;
 * onAdLoaded shows the ad only while the shared m_is_AdmobShow flag is off, and
 * displayInterstitial sets that flag and lowers adnum. onDestroy clears the flag so a later
 * instance can show an ad again.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class TxwyAdviewActivity extends Activity {

	private Activity ctx;
	private InterstitialAd interstitial;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(getIdentifier("txwy_adview", "layout"));

		ctx = this;
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(PassportHelper.model(ctx).ad_unit_id);
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);

		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				Log.e("AdMob", "onAdClosed");
				ctx.finish();
			}

			@Override
			public void onAdLoaded() {
				Log.e("AdMob", "onAdLoaded");
				// If the flag is already set the loaded ad is not shown and the activity stays
				// open, since only close or failure calls finish.
				if(PassportHelper.model(ctx).m_is_AdmobShow != true)
				{
					displayInterstitial();
				}
			}

			@Override
			public void onAdFailedToLoad(int reason) {
				String msg = String.format("onAdFailedToLoad (%s)",getErrorReason(reason));
				Log.e("AdMob",msg);
				ctx.finish();
			}
		});

	}
	
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
			
			PassportHelper.model(ctx).m_is_AdmobShow = true;
			// adnum drops by one for each ad actually shown, not for each load.
			PassportHelper.model(ctx).adnum = PassportHelper.model(ctx).adnum - 1;
		} else {
			Log.e("AdMob","Interstitial ad was not ready to be shown.");
		}
	}

	private View findView(String name, String viewType) {
		return this.findViewById(getIdentifier(name, viewType));
	}

	private int getIdentifier(String name, String type) {
		Context context = getApplicationContext();
		return context.getResources().getIdentifier(name, type,
				getPackageName());
	}

	private String getErrorReason(int errorCode) {
		String errorReason = "";
		// Codes not listed leave the reason empty, so the log reads "onAdFailedToLoad ()".
		switch(errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		}
		
		return errorReason;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		PassportHelper.model(this).m_is_AdmobShow = false;
	}

}
