/*
 * Holds app, account, purchase and ad settings in one process-wide object, together with the
 * callback delegates that other classes invoke. The constructor loads a fixed set of fields from
 * UPreference with defaults. finalize writes the same keys back and cancels three alarm broadcasts
 * sent to TxwyBroadcastReceiver. GetLang maps an appid string to a Locale. model returns the
 * shared instance and uses the context only when it creates it.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.facebook.Session;

import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PassportHelper {
	/**
	 * m_appid:应用ID字符串
	 * m_appkey:应用密匙
	 * m_third_pay:应用支付增值方式
	 * m_products:应用充值方案信息
	 */
	public String m_appid,m_appkey,m_fuid, m_fackbook_app_id,m_uid,m_uname,svrId,m_sid,m_products;
	public int m_inviter_uid,m_third_pay;
	/**
	 * Only m_isclose_m_ctx has an initializer here. The constructor sets m_isGuest from
	 * preferences.
	 */
	public Boolean m_isGuest, m_isclose_m_ctx = true;
	public String m_notification_content, m_notification_title, m_notification_floatcontent;
	public Bitmap m_image;
	public URL m_url;
	public Context ctx;

	public String m_serverId;

	/**
	 * Callers must set these delegates before the matching flow runs. For example, OtherIabHelper
	 * calls m_otherpay_delegete without a null check.
	 */
	public com.soldevel.passport.sdk.SDKTxwyPassportEx.InventoryDelegete m_inventory_delegete;
	public com.soldevel.passport.sdk.SDKTxwyPassport.PayDelegete m_pay_delegete;
	public com.soldevel.passport.sdk.SDKTxwyPassport.OtherPayDelegete m_otherpay_delegete;

	public com.soldevel.passport.sdk.SDKTxwyPassport.snsGetDelegete m_snsget_delegete;

	public com.soldevel.passport.sdk.SDKTxwyPassport.snsRewardsDelegete m_snsrewards_delegete;

	public com.soldevel.passport.sdk.SDKTxwyPassport.BindFBDelegete m_bindfb_delegete ;

	public com.soldevel.passport.sdk.SDKTxwyPassport.SignInDelegete m_signin_delegete;

	public com.soldevel.passport.sdk.SDKTxwyPassport.guestUpgradeDelegete m_guestupgrade_delegete;

	public com.soldevel.passport.sdk.SDKTxwyPassport.feedDelegete m_feed_delegete;
	public String m_rewards_svrID;
	public JSONArray m_rewardsArray, m_friends;
	public JSONObject m_data;
	/**
	 * These activity references are static, so they are shared across calls. finalize uses Admob
	 * as the context for one of its PendingIntents.
	 */
	public static Activity DeepAct, PushIncoming;
	public String m_fb_name;
	public Session fbsession;
	public String m_tapjoy_appid,m_mark;
	public String m_tapjoy_appkey;
	public int m_incoming_pay_level, m_third_pay_level;
	/**
	 * The key is persisted. OtherIabHelper.getIABPubKey prefers it over the built-in key whenever
	 * it is non-empty.
	 */
	public String m_pubkey;
	
	public JSONArray m_tags;
	public static Locale m_lang;

	//更新
	public int m_update_code;
	public String m_update_url;
	public String m_update_msg;
	
	public String ad_unit_id,txwy_ad_url,m_advertising_id;
	public static Activity Admob;
	public boolean m_reply_alert = false,is_admob = false,m_is_AdmobShow = false,m_is_update = false;
	public int adnum = 0;
	
	public long ad_interval = 0,duration = 300000,ad_delay = 0,ad_timestamp = 0,reply_timestamp = 0,txwy_ad_delay;
	/**
	 * This is the single instance, created by model on the first call.
	 */
	private static PassportHelper mHelper = null;

	/**
	 * Only the fields read here survive a restart. The others start at their initializers or Java
	 * defaults. The Facebook app id is stored under the key "m_facebook_app_id", whose spelling
	 * differs from the field name.
	 */
	private PassportHelper(Context context) {
		ctx = context;
		m_appid = UPreference.getString(ctx, "m_appid", "");
		m_appkey = UPreference.getString(ctx, "m_appkey", "");
		m_fuid = UPreference.getString(ctx, "m_fuid", "");
		m_fackbook_app_id = UPreference.getString(ctx, "m_facebook_app_id", "");
		m_uid = UPreference.getString(ctx, "m_uid", "");
		m_uname = UPreference.getString(ctx, "m_uname", "");
		m_sid = UPreference.getString(ctx, "m_sid", "");
		m_third_pay = UPreference.getInt(ctx, "m_third_pay", 0);
		m_inviter_uid = UPreference.getInt(ctx, "m_inviter_uid", 0);
		m_products = UPreference.getString(ctx, "m_products", "");
		m_isGuest = UPreference.getBoolean(ctx, "m_isGuest", false);
		m_tapjoy_appid = UPreference.getString(ctx, "m_tapjoy_appid", "");
		m_tapjoy_appkey = UPreference.getString(ctx, "m_tapjoy_appkey", "");
		m_pubkey = UPreference.getString(ctx, "m_pubkey", "");

		m_serverId = UPreference.getString(ctx, "m_serverId", "");
		m_mark = UPreference.getString(ctx, "m_mark", "");

		m_update_code    = UPreference.getInt(ctx, "m_update_code", 0);
		m_update_url    = UPreference.getString(ctx, "m_update_url", "");
		m_update_msg    = UPreference.getString(ctx, "m_update_msg", "");
		m_advertising_id    = UPreference.getString(ctx, "m_advertising_id", "");

	
	}

	/**
	 * The context is used only on the first call. Later calls ignore it and return the same
	 * object, so the first caller's context is the one kept in ctx.
	 */
	public static PassportHelper model(Context ctx) {
		if (mHelper == null) {
			mHelper = new PassportHelper(ctx);
			return mHelper;
		} else {
			return mHelper;
		}
	}
	/**
	 * Any appid not listed falls back to TRADITIONAL_CHINESE. For example, "2405" gives ENGLISH,
	 * "141714" gives TAIWAN and "999" gives TRADITIONAL_CHINESE. A null appid throws
	 * NullPointerException at the first equals.
	 */
	public static Locale GetLang(String appid) {
		Locale lc = Locale.TRADITIONAL_CHINESE;
		if (appid.equals("1443")) {
			lc = Locale.TRADITIONAL_CHINESE;
		} else if (appid.equals("130014")) {
			lc = Locale.TRADITIONAL_CHINESE;
		} else if (appid.equals("130016")) {
			lc = Locale.TRADITIONAL_CHINESE;
		} else if (appid.equals("141714")) {
			lc = Locale.TAIWAN;
		} else if (appid.equals("143514")) {
			lc = Locale.TRADITIONAL_CHINESE;
		} else if (appid.equals("150014") ||appid.equals("150015") ||appid.equals("150017")) {
			lc = Locale.TRADITIONAL_CHINESE;
		} else if (appid.equals("1424")) {
			lc = Locale.CHINA;
		} else if (appid.equals("2405")) {
			lc = Locale.ENGLISH;
		} else if (appid.equals("14051")) {
			lc = Locale.TRADITIONAL_CHINESE;
		} else if (appid.equals("24051")) {
			lc = Locale.ENGLISH;
		} else if(appid.equals("150214")) {
			lc = Locale.TRADITIONAL_CHINESE;
		} else if(appid.equals("130017")) {
			lc = Locale.TRADITIONAL_CHINESE;
		} else if(appid.equals("130018")) {
			lc = Locale.TRADITIONAL_CHINESE;
		}else if(appid.equals("141715")) {
			lc = Locale.TAIWAN;
		}else if(appid.equals("1418")) {
			lc = Locale.CHINA;
		}else if(appid.equals("150614") ||appid.equals("150615")){
			lc = Locale.TAIWAN;
		}else if(appid.equals("3508")){
			lc = Locale.CHINA;
		}else if(appid.equals("640514")){
			lc = new Locale("tr_TR");
		}else if(appid.equals("451014")){
			lc = new Locale("dny");
		}else if(appid.equals("451015")){
			lc = new Locale("dny");
		}else if(appid.equals("351314")){
			lc = Locale.CHINA;
		}else if(appid.equals("34051")){
			lc = Locale.CHINA;
		}else if(appid.equals("251014")){
			lc = Locale.ENGLISH;
		}else if(appid.equals("350014")){
			lc = Locale.CHINA;
		}
		return lc;
	}
	/**
	 * Writes back the same keys the constructor reads, so a new persisted field needs a matching
	 * pair of reads and writes in both places.
	 */
	public void finalize() {
		Log.e("PassportHelper", "the object is going!");
		UPreference.putString(ctx, "m_appid", m_appid);
		UPreference.putString(ctx, "m_appkey", m_appkey);
		UPreference.putString(ctx, "m_fuid", m_fuid);
		UPreference.putString(ctx, "m_facebook_app_id", m_fackbook_app_id);
		UPreference.putString(ctx, "m_uid", m_uid);
		UPreference.putString(ctx, "m_uname", m_uname);
		UPreference.putString(ctx, "m_sid", m_sid);
		UPreference.putString(ctx, "m_products", m_products);
		UPreference.putString(ctx, "m_tapjoy_appid", m_tapjoy_appid);
		UPreference.putString(ctx, "m_tapjoy_appkey", m_tapjoy_appkey);
		UPreference.putString(ctx, "m_pubkey", m_pubkey);
		UPreference.putString(ctx, "m_serverId", m_serverId);
		UPreference.putString(ctx, "m_mark", m_mark);

		UPreference.putInt(ctx, "m_third_pay", m_third_pay);
		UPreference.putInt(ctx, "m_inviter_uid", m_inviter_uid);
		UPreference.putBoolean(ctx, "m_isGuest", m_isGuest);
		UPreference.putInt(ctx, "m_update_code", m_update_code);
		UPreference.putString(ctx, "m_update_url", m_update_url);
		UPreference.putString(ctx, "m_update_msg", m_update_msg);
		UPreference.putString(ctx, "m_advertising_id", m_advertising_id);
		
		// Three broadcast PendingIntents are built, with request codes 0, 2 and 3 and a FLAG
		// extra. PendingIntent matching ignores extras, so the request codes keep them apart and
		// must match those used when the alarms were set.
		Intent m_admob_intent = new Intent();
		m_admob_intent.putExtra("FLAG", "AdMob");
		// Admob is static and must hold an activity here, because it serves as the context for
		// this intent.
		m_admob_intent.setClass(PassportHelper.model(ctx).Admob, com.soldevel.passport.model.TxwyBroadcastReceiver.class);
		
        PendingIntent admobIntent = PendingIntent.getBroadcast(PassportHelper.model(ctx).Admob, 0, m_admob_intent, 0);
		
        
        Intent m_reply_intent = new Intent();
        m_reply_intent.putExtra("FLAG", "Reply");
        m_reply_intent.setClass(ctx, com.soldevel.passport.model.TxwyBroadcastReceiver.class);
        
        PendingIntent replyIntent = PendingIntent.getBroadcast(ctx, 2, m_reply_intent , 0);        
       
        Intent m_txwyad_intent = new Intent();
        m_txwyad_intent.putExtra("FLAG", "TxwyAd");
        m_txwyad_intent.setClass(ctx, com.soldevel.passport.model.TxwyBroadcastReceiver.class);
        PendingIntent txwyadIntent = PendingIntent.getBroadcast(ctx, 3, m_txwyad_intent , 0);
        // All three alarms are cancelled through CometPassport.TxwyAlarmCancel, using the context
        // held in ctx.
        CometPassport.TxwyAlarmCancel(ctx,admobIntent);
  		CometPassport.TxwyAlarmCancel(ctx,replyIntent);  
  		CometPassport.TxwyAlarmCancel(ctx,txwyadIntent);
	}

}
