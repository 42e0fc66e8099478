/*
 * Static entry points for a host app: each method logs some of its arguments and forwards to the
 * CometPassport singleton, FacebookHelper or SDKTxwyPassportEx. Several calls first store
 * delegates or data on the shared PassportHelper model so that later callbacks, such as the pay
 * delegate WebViewActivity invokes, can reach them. The nested interfaces are the callback
 * contracts the host implements. The two product payment calls share a static click timestamp that
 * throttles repeats.
 */
package com.soldevel.passport.sdk;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;

import com.soldevel.passport.model.CometPassport;
import com.soldevel.passport.model.FacebookHelper;
import com.soldevel.passport.model.PassportHelper;

import java.net.URL;

import org.json.JSONArray;

public class SDKTxwyPassport extends Application {
	/**
	 * Seconds since the epoch of the last accepted payWithProductID or OtherPayWithProductID call;
	 * starting at 0, the first call always passes the throttle.
	 */
	public static long lastClick = 0;
	public static final String TAG = "SDK TxwyPassport ";
	
	public interface SignInDelegete {
		public void txwyDidPassport();
	}
	
	/**
	 * Callbacks for the order-based payment flows; WebViewActivity calls txwyDidPay with empty and
	 * zero values on the payment callback URL.
	 */
	public interface PayDelegete {
		public void txwyWillPay(String orderId, Number money, String serverId, Number playerId);
		public void txwyDidPay(String orderId, Number money, String serverId, Number uid);
		public void txwyDidBindAdExchange(String orderId, Number adPrice, String mark, Number uid);
		public void txwyPayCancelled();
	}
	
	/**
	 * Callbacks for the order-free purchase started by OtherPayWithProductID.
	 */
	public interface OtherPayDelegete {
		public void txwyDidPay(String productId, Number level, String signedData, Number price, String currency);
		public void txwyPayCancelled(String error);
	}
	
	public interface BindFBDelegete {
		public void txwyDidBindFB(String openId);
	}
	
	public interface feedDelegete {
		public void txwyDidFeed(String msg);
	}
	
	public interface snsGetDelegete {
		public void txwyDidGet(JSONArray list);
	}
	
	public interface snsRewardsDelegete {
		public void txwyDidRewards(JSONArray list);
	}
	
	public interface guestUpgradeDelegete {
		public void txwyDidUpgrade();
	}

	public static final SDKTxwyPassportInfo getPassportInfo(Activity ctx) {
		return CometPassport.model().getPassportInfo(ctx);
	}
		
	public static final void setAppInfo(Activity ctx, String appId, String AppKey, String fuid) {
		Log.e(TAG + "setAppInfo", "sdk:appId:" + appId);
		// The app key is replaced by a placeholder in the log, unlike the other arguments.
		Log.e(TAG + "setAppInfo", "sdk:AppKey:<hidden>");
		Log.e(TAG + "setAppInfo", "sdk:fuid:" + fuid);
		
		CometPassport.model().setAppInfo(ctx, appId, AppKey,fuid);
	}
	
	public static final void signIn(Activity ctx, SignInDelegete delegete) {
		CometPassport.model().showSignIn(ctx, delegete);
	}
	
	public static final void pay(Activity ctx, String svrId, Integer golds, Double totalfee, String mark, Integer level, PayDelegete delegete) {
		Log.e(TAG + "pay", "sdk:svrId:" + svrId);
		Log.e(TAG + "pay", "sdk:golds:" + golds);
		Log.e(TAG + "pay", "sdk:totalfee:" + totalfee);
		Log.e(TAG + "pay", "sdk:mark:" + mark);
		Log.e(TAG + "pay", "sdk:level:" + level);
		
		CometPassport.model().pay(ctx, svrId, golds, totalfee, mark, level, delegete);
	}
	
	public static final void signOut(Activity ctx) {
		CometPassport.model().signOut(ctx);
	}
	
	public static final void bugReport(Activity ctx, String svrId, String nickname, String version) {
		Log.e(TAG + "bugReport", "sdk:svrId:" + svrId);
		Log.e(TAG + "bugReport", "sdk:nickname:" + nickname);
		Log.e(TAG + "bugReport", "sdk:version:" + version);
		
		CometPassport.model().bugReport(ctx, svrId, nickname, version);
	}
	
	public static final void snsInviteWithTitle(Activity ctx, String title, String message) {
		Log.e(TAG + "snsInviteWithTitle", "sdk:title:" + title);
		Log.e(TAG + "snsInviteWithTitle", "sdk:message:" + message);
		
		FacebookHelper.showinvite(ctx, title, message);
	}
	
	public static final void snsGetFriend(Activity ctx, snsGetDelegete delegete) {
		// The delegate is stored on the model rather than passed, so it must be set before snsGet
		// runs.
		PassportHelper.model(ctx).m_snsget_delegete = delegete;
		CometPassport.model().snsGet(ctx);
	}
	
	public static final void snsRewardWithSvrID(Activity ctx, String svrID, snsRewardsDelegete delegete) {
		Log.e(TAG + "snsRewardWithSvrID", "sdk:svrID:" + svrID);
		
		FacebookHelper.showgift(ctx, svrID, delegete);
	}
	
	public static final void guestUpgrade(Activity ctx, guestUpgradeDelegete delegete) {
		CometPassport.model().guestUpgrade(ctx, delegete);
	}
	
	/**
	 * feed, feedWithImage and feedWithImageAndTags differ only in which model fields they set and
	 * the mode string given to showfeed: feed, image or tags.
	 */
	public static final void feed(Activity ctx, URL link, String message, feedDelegete delegete) {
		Log.e(TAG + "feed", "sdk:message:" + message);
		
		PassportHelper.model(ctx).m_url = link;
		PassportHelper.model(ctx).m_feed_delegete = delegete;
		FacebookHelper.showfeed(ctx, link, message, "feed");
	}
	
	public static final void feedWithImage(Activity ctx, URL link, String message, Bitmap image, feedDelegete delegete) {
		Log.e(TAG + "feedWithImage", "sdk:message:" + message);
		PassportHelper.model(ctx).m_image = image;
		PassportHelper.model(ctx).m_url = link;
		PassportHelper.model(ctx).m_feed_delegete = delegete;
		FacebookHelper.showfeed(ctx, link, message, "image");
	}
	
	public static final void feedWithImageAndTags(Activity ctx, URL link, String message, Bitmap image, JSONArray tags, feedDelegete delegete) {
		Log.e(TAG + "feedWithImageAndTags", "sdk:message:" + message);
		PassportHelper.model(ctx).m_tags =  tags;
		PassportHelper.model(ctx).m_image = image;
		PassportHelper.model(ctx).m_url = link;
		PassportHelper.model(ctx).m_feed_delegete = delegete;
		FacebookHelper.showfeed(ctx, link, message, "tags");
	}
	
	public static final void bindFB(Activity ctx, String fbid, String email, BindFBDelegete delegete) {
		Log.e(TAG + "bindFB", "sdk:fbid:" + fbid);
		Log.e(TAG + "bindFB", "sdk:email:" + email);
		
		CometPassport.model().bindfb(ctx, fbid, email, delegete);
	}

	public static final void ping(Activity ctx, String ip) {
		CometPassport.ping(ip);
	}

	public static final void buy(Activity ctx, String svrId, String mark, Integer level, PayDelegete delegete) {		
		Log.e("SDK TxwyPassport buy", "sdk:svrId:" + svrId);
		Log.e("SDK TxwyPassport buy", "sdk:mark:" + mark);
		Log.e("SDK TxwyPassport buy", "sdk:level:" + level);
		// Same as pay with golds 0 and totalfee 0.0.
		CometPassport.model().pay(ctx, svrId, 0, 0.0, mark, level, delegete);
	}
	
	public static final void payWithProducts(Activity ctx, String products, String svrId, String mark, Integer level, PayDelegete delegete) {		
		Log.e("SDK TxwyPassport payWithProducts", "products:" + products);
		Log.e("SDK TxwyPassport payWithProducts", "svrId:" + svrId);
		Log.e("SDK TxwyPassport payWithProducts", "mark:" + mark);
		Log.e("SDK TxwyPassport payWithProducts", "level:" + level);
        // products moves after level in the forwarded argument order.
        CometPassport.model().payWithProducts(ctx, svrId, mark, level, products, delegete);
	}
	
	public static final void payWithProductID(Activity ctx, String productID, String svrID, String mark, Integer level, PayDelegete delegete) {	
		Log.e("SDK TxwyPassport payWithProductID", "sdk:products:" + productID);
		Log.e("SDK TxwyPassport payWithProductID", "sdk:svrId:" + svrID);
		Log.e("SDK TxwyPassport payWithProductID", "sdk:mark:" + mark);
		Log.e("SDK TxwyPassport payWithProductID", "sdk:level:" + level);
		Log.e("SDK TxwyPassport payWithProductID", "sdk:m_third_pay:" + PassportHelper.model(ctx).m_third_pay);
		// Throttle in whole seconds: with lastClick 100, a call at 105 (duration 5) is dropped
		// silently and one at 108 (duration 8) goes through and sets lastClick to 108.
		long time=System.currentTimeMillis()/1000;
	    long duration=time-lastClick;
	    // ignore repeated clicks within 8 seconds
	    if (duration>=8){
	    	lastClick = time;
	    	// Stored before dispatch; the last branch below passes no delegate argument.
	    	PassportHelper.model(ctx).m_pay_delegete = delegete;
	    	PassportHelper.model(ctx).m_isclose_m_ctx = false;
		    // m_third_pay 2 routes to thirdPay with zero amounts; 1 shows payment options only
		    // when level exceeds m_third_pay_level; other values, or a level at or below it, go to
		    // payWithProductID. level is unboxed only in the second test, where a null level
		    // throws NullPointerException.
		    if (PassportHelper.model(ctx).m_third_pay==2){
		    	CometPassport.model().thirdPay(ctx, svrID, 0, 0.0, mark, level, delegete);
		    }
		    else if(PassportHelper.model(ctx).m_third_pay==1 && level>PassportHelper.model(ctx).m_third_pay_level){
		    	CometPassport.model().showPayOptions(ctx,productID, svrID, mark, level, delegete);
		    }
		    else{
		    	CometPassport.model().payWithProductID(ctx,productID, svrID, mark, level);
		    }
	    }
	}
	
	public static final void OtherPayWithProductID(Activity ctx, String productID, String mark, OtherPayDelegete delegete) {	
		Log.e("SDK TxwyPassport payWithProductIDNoOrder", "sdk:products:" + productID);
		long time=System.currentTimeMillis()/1000;
	    long duration=time-lastClick;
	    // Shares lastClick with payWithProductID, so a call to either within 8 seconds of an
	    // accepted call to the other is dropped.
	    if (duration>=8){
	    	lastClick = time;
	    	PassportHelper.model(ctx).m_otherpay_delegete = delegete;
	    	SDKTxwyPassportEx.googlePayNoOrder(ctx, productID, mark, PassportHelper.model(ctx).m_otherpay_delegete);
	    }
	}
	
	public static String getObb(Activity ctx) {
		return CometPassport.getObb(ctx);
	} 
	
	public static final void setServerID(Activity ctx, String svrId) {
		// WebViewActivity reads m_serverId when handing off to InventoryActivity.
		PassportHelper.model(ctx).m_serverId = svrId;
	}
	
}
