/*
 * Adds platform selection, Facebook sign-in, Google Play inventory and purchase, device
 * identifiers, tracking and activity-result forwarding to the static entry points, each delegating
 * to CometPassport, DeviceHelper or the billing helpers. It also declares an extended sign-in
 * callback and the inventory callback.
 */
package com.soldevel.passport.sdk;

import android.app.Activity;
import android.content.Intent;

import com.soldevel.passport.model.CometIabHelper;
import com.soldevel.passport.model.CometPassport;
import com.soldevel.passport.model.DeviceHelper;
import com.soldevel.passport.model.OtherIabHelper;
import com.soldevel.passport.model.PassportHelper;
import com.soldevel.passport.model.billing.SkuDetails;

import java.util.List;

public class SDKTxwyPassportEx extends SDKTxwyPassport {
	
	// 第三方渠道ID
	public static int TXWY_PLATFORM_MGPLAY = 1;
	/**
	 * Platform ids to pass to setPlatform.
	 */
	public static int TXWY_PLATFORM_TXWY 				= 2;
	public static int TXWY_PLATFORM_COMETID 			= 3;//comet_id
	public static int TXWY_PLATFORM_COMETPASSPORT 		= 4;//comet_passport	
		
	public static final void setPlatform(int platformID) {
		CometPassport.model().setPlatform(platformID);
	}
	
	public static final void setAppInfoEx(Activity ctx, String appId, String AppKey, String fuid, String fb_appid) {
		CometPassport.model().setAppInfo(ctx, appId, AppKey, fuid, fb_appid);
	}
	
	public static final void signInWithFacebookID(Activity ctx, String fbid, String accessToken){
		CometPassport.model().signWithFbid(fbid,accessToken,ctx);
	}
	
	public static final void googleInventory(Activity ctx, String svrId, List<String> sku, String mark, InventoryDelegete delegete){
		// With m_third_pay 2 the store query is skipped and the no-argument txwyDidInventory is
		// called at once, on the caller's thread.
		if (PassportHelper.model(ctx).m_third_pay==2){
			delegete.txwyDidInventory();
		}
		else{
			CometPassport.model().googleInventory(ctx, svrId, sku,mark,delegete);
		}

	}
	
	public static final void googlePay(Activity ctx, String svrId, String sku, String mark,PayDelegete delegete){
		
		CometPassport.model().googlePay(ctx, svrId, sku,mark,delegete);
	}
	
	public static final void googlePayNoOrder(Activity ctx, String sku, String mark, OtherPayDelegete delegete){
		
		CometPassport.model().googlePayNoOrder(ctx, sku, mark, delegete);
	}
	
	public static final String getFacebookHashKey(Activity ctx) {
		return CometPassport.getHashKey(ctx);
	}
	
	public static final void gaTracker(String event, String action, String label, Long value) {
		CometPassport.gaTracker(event, action, label, value);
	}
	
	/**
	 * Accepts tracking calls and does nothing with them.
	 */
	public static final void umentTracker(String event, String actions) {
	}
	
	public static final String getDeviceID() {
		return DeviceHelper.getDeviceID();
	}
	
	public static final String getMacAddress() {
		return DeviceHelper.getMac();
	}
	
	public static final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// True if either billing helper consumed the result; because of ||, OtherIabHelper is
		// asked only when CometIabHelper returns false.
		return CometIabHelper.model().handleActivityResult(requestCode, resultCode, data) || OtherIabHelper.model().handleActivityResult(requestCode, resultCode, data);
	}
	
	
	public interface SignInDelegeteEx extends SDKTxwyPassport.SignInDelegete {
		void txwyFacebookLogin();
	}
	
	public interface InventoryDelegete {
		/**
		 * The no-argument form is what googleInventory calls when the query is skipped; the other
		 * form takes SKU details.
		 */
		void txwyDidInventory();
		public void txwyDidInventory(List<SkuDetails> list);
	}
	
}
