/*
 * Runs an account, payment and social SDK for a game from one shared instance: setAppInfo stores
 * the app's ids and key in PassportHelper and loads server settings that schedule alarms, and the
 * sign-in methods post signed forms and, on success, copy the session into PassportHelper, save
 * credentials in CometPreferences and close the sign-in screens through loginCallback. Every form
 * goes through setPost, which appends the app id and an MD5 signature over the query plus the app
 * key, so signatures depend on what setAppInfo stored. request posts on a new thread and handles
 * the answer on the UI thread, where failures are shown through NotifyWnd and only ret 0 reaches
 * the caller's Answer. Payments open a web page, an in-app billing flow or a product list, leaving
 * the delegate and order details in PassportHelper for the screens that follow. Static helpers
 * read device facts, schedule alarms and URL-encode values.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportEx;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The passport SDK's heart: app info, the sign-in screens and their server calls, pay routes,
 * social calls, the reply check, alarms and device facts. Server calls post a query signed by
 * setPost to the hosts of CometOptions through HttpHelper on a background thread and answer on the
 * UI thread.
 */
public class CometPassport {
	static final String TAG = "CometPassport";
	/**
	 * Sent as sdkver with the settings request in setAppInfo.
	 */
	public static final String SDK_Ver = "2.0.1";

	private static CometPassport m_obj = null;
	/**
	 * Creates the shared instance on the first call and returns that same one afterwards.
	 */
	public static CometPassport model() {
		if (m_obj != null)
			return m_obj;
		m_obj = new CometPassport();
		return m_obj;
	}

	/** The game's activity, brought back as CometOptions.appActivity when the sign-in screens close. */
	private Activity m_game = null;
	/**
	 * Written by setPlatform and only logged there; nothing else in this class reads it.
	 */
	private int m_platform = 0;

	/** What a server call does with a successful answer (ret 0), on the UI thread. */
	private interface Answer {
		/**
		 * Runs only for an answer with ret 0; a JSONException thrown here is caught by request and
		 * shown as ERROR_INTERNAL.
		 */
		void done(JSONObject json) throws JSONException;
	}

	// ---------------------------------------------------------------- app info

	public void setAppInfo(Activity ctx, String appId, String appKey, String fuid) {
		// getIdentifier gives 0 when the app defines no facebook_app_id string, and then an empty
		// id is passed on instead of calling getString(0).
		int id = getIdentifier(ctx, "facebook_app_id", "string");
		setAppInfo(ctx, appId, appKey, fuid, id == 0 ? "" : ctx.getString(id));
	}

	/**
	 * Keeps the app's ids and key, starts Advertise (ad tracking, ad wall ids), then fetches the app
	 * settings and schedules the first alarms
	 * (AdMob when is_admob, Reply, TxwyAd when txwy_ad_url is set).
	 */
	public void setAppInfo(final Activity ctx, String appId, String appKey, String fuid, String fbAppId) {
		// The same activity goes into three slots: m_game to restore CometOptions.appActivity
		// after sign-in screens close, CometOptions.appActivity for methods that take no context,
		// and PassportHelper.Admob.
		m_game = ctx;
		CometOptions.appActivity = ctx;
		PassportHelper.Admob = ctx;
		PassportHelper helper = PassportHelper.model(ctx);
		helper.m_appid = appId;
		helper.m_appkey = appKey;
		helper.m_fuid = fuid;
		helper.m_fackbook_app_id = fbAppId;
		CometOptions.lang = PassportHelper.GetLang(appId);
		Advertise.active(appId);
		Advertise.tapjoyOnCreate(ctx);

		// The form is signed before the thread starts, so it already carries the app id and key
		// stored just above.
		final String url = String.format(Locale.CHINESE, "http://%s/api/appinfo", CometOptions.getHost());
		final String form = setPost(String.format(Locale.CHINESE, "fuid=%s&sdkver=%s", urlencode(fuid), urlencode(SDK_Ver)), ctx);
		(new Thread() {
			public void run() {
				final JSONObject json = HttpHelper.post(url, form);
				// A missing ret reads as -1, so a failed post and a refusal both leave the current
				// settings as they were and schedule no alarms.
				if (json.optInt("ret", -1) != 0) {
					Log.e(TAG, "no app settings: " + json.optString("msg"));
					return;
				}
				// appSettings writes shared helper fields and schedules alarms, so it is handed to
				// the UI thread rather than run on this worker.
				ctx.runOnUiThread(new Runnable() {
					public void run() {
						appSettings(ctx, json);
					}
				});
			}
		}).start();
	}

	/**
	 * Every key falls back to the value PassportHelper already holds, so a key missing from the
	 * answer keeps the old setting; an answer without is_admob, for example, leaves is_admob
	 * unchanged.
	 */
	private void appSettings(Context ctx, JSONObject json) {
		PassportHelper helper = PassportHelper.model(ctx);
		helper.m_third_pay = json.optInt("third_pay", helper.m_third_pay);
		helper.m_third_pay_level = json.optInt("third_pay_level", helper.m_third_pay_level);
		helper.m_pubkey = json.optString("pubkey", helper.m_pubkey);
		helper.m_products = json.optString("products", helper.m_products);
		helper.is_admob = json.optBoolean("is_admob", helper.is_admob);
		helper.ad_unit_id = json.optString("ad_unit_id", helper.ad_unit_id);
		helper.ad_interval = json.optLong("ad_interval", helper.ad_interval);
		helper.ad_delay = json.optLong("ad_delay", helper.ad_delay);
		helper.adnum = json.optInt("adnum", helper.adnum);
		helper.duration = json.optLong("duration", helper.duration);
		helper.txwy_ad_url = json.optString("txwy_ad_url", helper.txwy_ad_url);
		helper.txwy_ad_delay = json.optLong("txwy_ad_delay", helper.txwy_ad_delay);
		Log.e(TAG, "app settings: third_pay=" + helper.m_third_pay + " is_admob=" + helper.is_admob + " txwy_ad_url=" + helper.txwy_ad_url);

		if (helper.is_admob) {
			// AdMob alarm: first after ad_delay ms, then every ad_interval ms, request code 0.
			TxwyAlarmService(ctx, helper.ad_delay, "AdMob", helper.ad_interval, alarmIntent(ctx, "AdMob", 0));
		}
		// The Reply alarm starts whenever settings arrive: first after duration ms, then every
		// duration ms, request code 2.
		TxwyAlarmService(ctx, helper.duration, "Reply", helper.duration, alarmIntent(ctx, "Reply", 2));
		if (helper.txwy_ad_url != null && helper.txwy_ad_url.length() > 0) {
			// txwy_ad_delay is multiplied by 1000, so it is in seconds: 5 gives 5000 ms. Type Once
			// makes a single alarm, so the 100000 ms interval only appears in the log.
			TxwyAlarmService(ctx, helper.txwy_ad_delay * 1000L, "Once", 100000L, alarmIntent(ctx, "TxwyAd", 3));
		}
	}

	/** The broadcast an alarm sends, as PassportHelper and TxwyBroadcastReceiver build it. */
	private static PendingIntent alarmIntent(Context ctx, String flag, int requestCode) {
		// The FLAG extra takes no part in matching PendingIntents, so the separate request code
		// for each flag keeps one alarm from replacing another. With flags 0, an existing matching
		// PendingIntent is returned as it is.
		Intent intent = new Intent();
		intent.putExtra("FLAG", flag);
		intent.setClass(ctx, TxwyBroadcastReceiver.class);
		return PendingIntent.getBroadcast(ctx, requestCode, intent, 0);
	}

	public void setPlatform(int platformID) {
		m_platform = platformID;
		Log.e(TAG, "platform: " + m_platform);
	}

	/**
	 * Signs a query: appends the app id and sign = md5 hex of (the query with the app id + app key).
	 */
	public String setPost(String query, Context ctx) {
		PassportHelper helper = PassportHelper.model(ctx);
		// Example: query a=1 with app id 7 and key K gives a=1&appid=7&sign= plus md5 of
		// a=1&appid=7K, and an empty query gives appid=7&sign= plus md5 of appid=7K. The key is
		// hashed but never sent.
		String signed = (query.length() == 0 ? "" : query + "&") + "appid=" + urlencode(helper.m_appid);
		return signed + "&sign=" + md5(signed + helper.m_appkey);
	}

	// ---------------------------------------------------------------- sign-in

	public void showSignIn(Activity ctx, SDKTxwyPassport.SignInDelegete delegete) {
		// The delegate waits in PassportHelper until loginCallback answers it, after the sign-in
		// screens started here have finished.
		PassportHelper.model(ctx).m_signin_delegete = delegete;
		m_game = ctx;
		CometOptions.appActivity = ctx;
		Intent intent = new Intent(ctx, MainActivity.class);
		intent.putExtra("autologin", true);
		ctx.startActivity(intent);
	}

	public void signIn(final Activity ctx, final String username, final String password) {
		String query = String.format(Locale.CHINESE, "username=%s&password=%s&fuid=%s",
				urlencode(username), urlencode(password), urlencode(PassportHelper.model(ctx).m_fuid));
		// signedIn runs first, so the delegate reached through loginCallback reads the new uid and
		// sid. The name and password are saved with an empty type.
		request(ctx, api("signin"), setPost(query, ctx), true, new Answer() {
			public void done(JSONObject json) throws JSONException {
				signedIn(ctx, json);
				CometPreferences.save(username, password, "", "");
				loginCallback(ctx);
			}
		});
	}

	public void signUp(final String username, final String password, final Activity ctx) {
		// Unlike signIn, this also sends the device id.
		String query = String.format(Locale.CHINESE, "username=%s&password=%s&fuid=%s&did=%s",
				urlencode(username), urlencode(password), urlencode(PassportHelper.model(ctx).m_fuid), urlencode(DeviceHelper.getDeviceID()));
		request(ctx, api("signup"), setPost(query, ctx), true, new Answer() {
			public void done(JSONObject json) throws JSONException {
				signedIn(ctx, json);
				CometPreferences.save(username, password, "", "");
				loginCallback(ctx);
			}
		});
	}

	/**
	 * A device account is saved with the password devicePassword(name): one derived from its name
	 * and this device's id, so only saved credentials of this device verify.
	 */
	public static boolean verifyPassword(String username, String password) {
		// Example: name u1 on device D is saved with the first 16 hex digits of md5 of u1|D; the
		// same saved pair checked on another device hashes differently and fails. An empty or null
		// name, or a null password, fails before any hashing.
		return username != null && username.length() > 0 && password != null
				&& password.equals(devicePassword(username));
	}

	private static String devicePassword(String username) {
		return md5(username + "|" + DeviceHelper.getDeviceID()).substring(0, 16);
	}

	public void signWithDevice(final Activity ctx) {
		// The account is keyed by device id. The name the server returns is saved with its derived
		// password and type device, which is the pair verifyPassword accepts.
		String query = String.format(Locale.CHINESE, "did=%s&fuid=%s", urlencode(DeviceHelper.getDeviceID()), urlencode(PassportHelper.model(ctx).m_fuid));
		request(ctx, api("device"), setPost(query, ctx), true, new Answer() {
			public void done(JSONObject json) throws JSONException {
				signedIn(ctx, json);
				String name = PassportHelper.model(ctx).m_uname;
				CometPreferences.save(name, devicePassword(name), "", "device");
				loginCallback(ctx);
			}
		});
	}

	/**
	 * GuestNoticeActivity comes first (bind now or later) when the guest chose the splash screen's
	 * guest button (its "login" mark) or was not the saved sign-in yet; a saved guest signing in
	 * again (auto login) goes straight on.
	 */
	public void signWithGuest(final Activity ctx) {
		// Read before the request because the success path saves type guest, which would always
		// make the second test false. Example: saved type guest with an empty guest mark gives
		// false, so loginCallback runs at once; a guest mark of login, or any other saved type,
		// gives true.
		final boolean notice = CometPreferences.getGuest().equals("login") || !CometPreferences.getType().equals("guest");
		String query = String.format(Locale.CHINESE, "did=%s&fuid=%s", urlencode(DeviceHelper.getDeviceID()), urlencode(PassportHelper.model(ctx).m_fuid));
		request(ctx, api("guest"), setPost(query, ctx), true, new Answer() {
			public void done(JSONObject json) throws JSONException {
				signedIn(ctx, json);
				// A guest is saved with an empty password.
				CometPreferences.save(PassportHelper.model(ctx).m_uname, "", "", "guest");
				if (notice) {
					// On this path loginCallback is not called: the sign-in screens stay open and
					// the delegate is not answered here.
					Intent intent = new Intent(ctx, GuestNoticeActivity.class);
					ctx.startActivity(intent);
				} else {
					loginCallback(ctx);
				}
			}
		});
	}

	public void signWithSid(String sid, final Activity ctx) {
		String query = String.format(Locale.CHINESE, "sid=%s", urlencode(sid));
		request(ctx, api("sid"), setPost(query, ctx), true, new Answer() {
			public void done(JSONObject json) throws JSONException {
				signedIn(ctx, json);
				CometPreferences.save(PassportHelper.model(ctx).m_uname, "", "", "sid");
				loginCallback(ctx);
			}
		});
	}

	public void signWithFbid(final String fbid, String token, final Activity ctx) {
		String query = String.format(Locale.CHINESE, "fbid=%s&token=%s", urlencode(fbid), urlencode(token));
		request(ctx, api("fbid"), setPost(query, ctx), true, new Answer() {
			public void done(JSONObject json) throws JSONException {
				signedIn(ctx, json);
				// The facebook id is saved twice: as the third credential field with type fb, and
				// on its own through saveFacebookID.
				CometPreferences.save(PassportHelper.model(ctx).m_uname, "", fbid, "fb");
				CometPreferences.saveFacebookID(fbid);
				loginCallback(ctx);
			}
		});
	}

	public void signWithGoogle(String email, Activity ctx) {
		signWithId("google", "email", email, ctx);
	}

	public void signWithQq(String openid, Activity ctx) {
		signWithId("qq", "openid", openid, ctx);
	}

	/** Sign-in by an id another service vouches for: the server's api "type" keeps one account an id. */
	private void signWithId(final String type, String key, final String id, final Activity ctx) {
		String query = String.format(Locale.CHINESE, "%s=%s", key, urlencode(id));
		request(ctx, api(type), setPost(query, ctx), true, new Answer() {
			public void done(JSONObject json) throws JSONException {
				signedIn(ctx, json);
				// The outside id is kept as the third credential field, with type google or qq.
				CometPreferences.save(PassportHelper.model(ctx).m_uname, "", id, type);
				loginCallback(ctx);
			}
		});
	}

	/** The guest bind form, from the guest notice (a sign-in going on). */
	public void guestUpgrade(Activity ctx, SDKTxwyPassport.SignInDelegete delegete) {
		PassportHelper.model(ctx).m_signin_delegete = delegete;
		ctx.startActivity(new Intent(ctx, GuestBindActivity.class));
	}

	/** The guest bind form, asked for by the game. */
	public void guestUpgrade(Activity ctx, SDKTxwyPassport.guestUpgradeDelegete delegete) {
		PassportHelper.model(ctx).m_guestupgrade_delegete = delegete;
		ctx.startActivity(new Intent(ctx, GuestBindActivity.class));
	}

	/**
	 * Gives the signed-in guest a name and password; the uid stays. "inside" (from the guest notice)
	 * ends the sign-in, "guestupgrade" closes the form and answers the game's delegate.
	 */
	public void guestBind(final String username, final String password, final String type) {
		// The context comes from CometOptions.appActivity, so it must hold a live activity when
		// this is called.
		final Activity ctx = CometOptions.appActivity;
		final PassportHelper helper = PassportHelper.model(ctx);
		// The current uid and sid name the guest session that gets the new name and password.
		String query = String.format(Locale.CHINESE, "uid=%s&sid=%s&username=%s&password=%s&type=%s",
				urlencode(helper.m_uid), urlencode(helper.m_sid), urlencode(username), urlencode(password), urlencode(type));
		request(ctx, api("guestbind"), setPost(query, ctx), true, new Answer() {
			public void done(JSONObject json) throws JSONException {
				signedIn(ctx, json);
				CometPreferences.save(username, password, "", "");
				// Clearing the guest mark makes a later signWithGuest read it as not login.
				CometPreferences.saveGuest("");
				// inside ends as a normal sign-in; loginCallback also finishes the bind form.
				if (type.equals("inside")) {
					loginCallback(ctx);
					return;
				}
				// Finishes the bind form and empties its slot; regActivity is emptied too when
				// both slots hold that same activity.
				if (CometOptions.GuestBindActivity != null) {
					CometOptions.GuestBindActivity.finish();
					if (CometOptions.regActivity == CometOptions.GuestBindActivity) {
						CometOptions.regActivity = null;
					}
					CometOptions.GuestBindActivity = null;
				}
				if (m_game != null) {
					// Points CometOptions.appActivity back at the game's activity, if one was
					// stored.
					CometOptions.appActivity = m_game;
				}
				if (helper.m_guestupgrade_delegete != null) {
					helper.m_guestupgrade_delegete.txwyDidUpgrade();
				}
			}
		});
	}

	/**
	 * Closes the sign-in screens that are open and answers the sign-in delegate. It runs as a post
	 * to the UI thread, so a screen calling it can still use its CometOptions reference right after.
	 */
	public void loginCallback(final Activity ctx) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Every sign-in screen slot is finished and then emptied, so no later call finds a
				// finished screen in CometOptions.
				Activity[] screens = { CometOptions.mainActivity, CometOptions.regActivity, CometOptions.splashActivity,
						CometOptions.GuestNoticeActivity, CometOptions.GuestBindActivity };
				for (Activity screen : screens) {
					if (screen != null) {
						screen.finish();
					}
				}
				CometOptions.mainActivity = null;
				CometOptions.regActivity = null;
				CometOptions.splashActivity = null;
				CometOptions.GuestNoticeActivity = null;
				CometOptions.GuestBindActivity = null;
				// Points CometOptions.appActivity back at the game's activity, if one was stored.
				if (m_game != null) {
					CometOptions.appActivity = m_game;
				}
				PassportHelper helper = PassportHelper.model(ctx);
				Log.e(TAG, "signed in: uid=" + helper.m_uid + " guest=" + helper.m_isGuest);
				if (helper.m_signin_delegete != null) {
					helper.m_signin_delegete.txwyDidPassport();
				}
			}
		});
	}

	/**
	 * uid and sid are required: a missing one throws, request shows ERROR_INTERNAL, and nothing is
	 * saved because callers save after this. uid is read with get().toString(), so a number and a
	 * string both work. data is replaced only when the answer has it.
	 */
	private void signedIn(Context ctx, JSONObject json) throws JSONException {
		PassportHelper helper = PassportHelper.model(ctx);
		helper.m_uid = json.get("uid").toString();
		helper.m_uname = json.optString("uname", "");
		helper.m_sid = json.getString("sid");
		helper.m_isGuest = json.optBoolean("isguest", false);
		helper.m_inviter_uid = json.optInt("inviter_uid", 0);
		if (json.has("data")) {
			helper.m_data = json.getJSONObject("data");
		}
	}

	public SDKTxwyPassportInfo getPassportInfo(Activity ctx) {
		PassportHelper helper = PassportHelper.model(ctx);
		SDKTxwyPassportInfo info = new SDKTxwyPassportInfo();
		try {
			// An empty or non-numeric uid, as left by signOut, becomes 0.
			info.uid = Integer.parseInt(helper.m_uid);
		} catch (NumberFormatException e) {
			info.uid = 0;
		}
		info.uname = helper.m_uname;
		// The nickname comes from data, falling back to uname when data or its nickname key is
		// absent.
		info.nickname = helper.m_data != null ? helper.m_data.optString("nickname", helper.m_uname) : helper.m_uname;
		info.sid = helper.m_sid;
		info.fuid = helper.m_fuid;
		info.inviter_uid = helper.m_inviter_uid;
		info.data = helper.m_data;
		info.isGuest = helper.m_isGuest;
		return info;
	}

	public void signOut(Activity ctx) {
		// Only the saved password and the uid and sid are cleared; uname, data and the guest flag
		// stay in PassportHelper.
		CometPreferences.clearPassword();
		FacebookHelper.model().signOut();
		PassportHelper helper = PassportHelper.model(ctx);
		helper.m_uid = "";
		helper.m_sid = "";
	}

	/** The web sign-in page of a third party (sina, facebook); it ends at .../api_third_signin?sid=... */
	public String getThirdURL(String type) {
		Context ctx = CometOptions.appActivity;
		String query = String.format(Locale.CHINESE, "type=%s&fuid=%s", urlencode(type), urlencode(PassportHelper.model(ctx).m_fuid));
		return String.format(Locale.CHINESE, "http://%s/api/third_signin?%s", CometOptions.getHost(), setPost(query, ctx));
	}

	public void bindfb(final Activity ctx, String fbid, String email, SDKTxwyPassport.BindFBDelegete delegete) {
		final PassportHelper helper = PassportHelper.model(ctx);
		// The delegate is stored before the call and answered with the openid from the answer; a
		// missing openid throws and goes to the ERROR_INTERNAL path.
		helper.m_bindfb_delegete = delegete;
		String query = String.format(Locale.CHINESE, "uid=%s&sid=%s&fbid=%s&email=%s",
				urlencode(helper.m_uid), urlencode(helper.m_sid), urlencode(fbid), urlencode(email));
		request(ctx, api("bindfb"), setPost(query, ctx), true, new Answer() {
			public void done(JSONObject json) throws JSONException {
				if (helper.m_bindfb_delegete != null) {
					helper.m_bindfb_delegete.txwyDidBindFB(json.getString("openid"));
				}
			}
		});
	}

	// ---------------------------------------------------------------- pay

	public void pay(Activity ctx, String svrId, Integer golds, Double totalfee, String mark, Integer level, SDKTxwyPassport.PayDelegete delegete) {
		// pay and thirdPay differ only in the type sent, pay or third.
		webPay(ctx, "pay", svrId, golds, totalfee, mark, level, delegete);
	}

	public void thirdPay(Activity ctx, String svrId, Integer golds, Double totalfee, String mark, Integer level, SDKTxwyPassport.PayDelegete delegete) {
		webPay(ctx, "third", svrId, golds, totalfee, mark, level, delegete);
	}

	private void webPay(Activity ctx, String type, String svrId, Integer golds, Double totalfee, String mark, Integer level, SDKTxwyPassport.PayDelegete delegete) {
		PassportHelper helper = PassportHelper.model(ctx);
		// The order details stay in PassportHelper for the pay screen and later callbacks.
		helper.m_pay_delegete = delegete;
		helper.m_serverId = svrId;
		helper.m_mark = mark;
		helper.m_incoming_pay_level = level;
		// Example: totalfee 6.5 goes out as totalfee=6.50, while golds and level are printed as
		// whole numbers.
		String query = String.format(Locale.CHINESE, "type=%s&uid=%s&sid=%s&uname=%s&svrid=%s&golds=%d&totalfee=%.2f&mark=%s&level=%d&fuid=%s",
				type, urlencode(helper.m_uid), urlencode(helper.m_sid), urlencode(helper.m_uname), urlencode(svrId),
				golds, totalfee, urlencode(mark), level, urlencode(helper.m_fuid));
		String url = String.format(Locale.CHINESE, "http://%s/pay/?%s", CometOptions.getPayHost(), setPost(query, ctx));
		Intent intent = new Intent(ctx, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("pay", true);
		// Started for a result with request code 1, the code the other pay and page screens in
		// this class also use.
		ctx.startActivityForResult(intent, 1);
	}

	public void payCancelled() {
		// Uses CometOptions.appActivity, since no context is passed in.
		PassportHelper helper = PassportHelper.model(CometOptions.appActivity);
		if (helper.m_pay_delegete != null) {
			helper.m_pay_delegete.txwyPayCancelled();
		}
	}

	public void showPayOptions(final Activity ctx, final String productID, final String svrID, final String mark, final Integer level, final SDKTxwyPassport.PayDelegete delegete) {
		// The positive button starts the in-app purchase of productID; the negative one opens the
		// third web pay with golds 0 and totalfee 0.00.
		new AlertDialog.Builder(ctx)
			.setTitle(ctx.getString(getIdentifier(ctx, "MSG_PAY_OPTIONS", "string")))
			.setPositiveButton(ctx.getString(getIdentifier(ctx, "MSG_PAY_GOOGLE", "string")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					payWithProductID(ctx, productID, svrID, mark, level);
				}
			})
			.setNegativeButton(ctx.getString(getIdentifier(ctx, "MSG_PAY_THIRD", "string")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					thirdPay(ctx, svrID, 0, 0.0, mark, level, delegete);
				}
			})
			.create().show();
	}

	public void payWithProductID(Activity ctx, String productID, String svrID, String mark, Integer level) {
		// Only the level is stored here; the server id and mark are set by googlePlayPay.
		PassportHelper.model(ctx).m_incoming_pay_level = level;
		googlePlayPay(ctx, productID, svrID, mark);
	}

	public void payWithProducts(Activity ctx, String svrId, String mark, Integer level, String products, SDKTxwyPassport.PayDelegete delegete) {
		PassportHelper helper = PassportHelper.model(ctx);
		helper.m_pay_delegete = delegete;
		helper.m_incoming_pay_level = level;
		helper.m_serverId = svrId;
		helper.m_mark = mark;
		helper.m_products = products;
		// the product list is the pay's screen: a paid purchase closes it
		helper.m_isclose_m_ctx = true;
		// The server id and mark also travel as extras to InventoryActivity.
		Intent intent = new Intent(ctx, InventoryActivity.class);
		intent.putExtra("svrId", svrId);
		intent.putExtra("mark", mark);
		ctx.startActivityForResult(intent, 1);
	}

	public void googleInventory(Activity ctx, String svrId, final List<String> sku, String mark, SDKTxwyPassportEx.InventoryDelegete delegete) {
		PassportHelper.model(ctx).m_inventory_delegete = delegete;
		// init runs on the calling thread; only the inventory query runs on a new one. The
		// delegate is stored first so it is in place for the result.
		CometIabHelper.model().init(ctx, svrId);
		(new Thread() {
			public void run() {
				CometIabHelper.model().queryInventory(sku);
			}
		}).start();
	}

	public void googlePay(Activity ctx, String svrId, String sku, String mark, SDKTxwyPassport.PayDelegete delegete) {
		PassportHelper.model(ctx).m_pay_delegete = delegete;
		// false here, unlike payWithProducts, where a paid purchase also closes the product list.
		PassportHelper.model(ctx).m_isclose_m_ctx = false;
		googlePlayPay(ctx, sku, svrId, mark);
	}

	/** The Google Play purchase of one product: order, buy, receipt and consume (CometIabHelper). */
	private void googlePlayPay(Activity ctx, String sku, String svrId, String mark) {
		PassportHelper helper = PassportHelper.model(ctx);
		helper.m_serverId = svrId;
		helper.m_mark = mark;
		// init is run again before each purchase with this order's server id.
		CometIabHelper.model().init(ctx, svrId);
		CometIabHelper.model().pay(sku, mark);
	}

	public void googlePayNoOrder(Activity ctx, String sku, String mark, SDKTxwyPassport.OtherPayDelegete delegete) {
		// Uses OtherIabHelper and its own delegate slot, and stores no server id, mark or pay
		// level.
		PassportHelper.model(ctx).m_otherpay_delegete = delegete;
		OtherIabHelper.model().init(ctx);
		OtherIabHelper.model().otherPay(sku, mark);
	}

	// ---------------------------------------------------------------- pages, social, reply

	public void bugReport(Activity ctx, String svrId, String nickname, String version) {
		PassportHelper helper = PassportHelper.model(ctx);
		Intent intent = new Intent(ctx, WebViewActivity.class);
		// CometOptions builds the page address from the server, player, version, app id and fuid.
		intent.putExtra("url", CometOptions.getBugUrl(svrId, nickname, version, helper.m_appid, helper.m_fuid));
		ctx.startActivityForResult(intent, 1);
	}

	public void snsGet(final Activity ctx) {
		final PassportHelper helper = PassportHelper.model(ctx);
		// No wait dialog is shown. A missing list becomes an empty array, so on success the
		// delegate is handed an array in every case and m_friends is replaced.
		request(ctx, api("friends"), setPost(session(helper), ctx), false, new Answer() {
			public void done(JSONObject json) throws JSONException {
				JSONArray list = json.has("list") ? json.getJSONArray("list") : new JSONArray();
				helper.m_friends = list;
				if (helper.m_snsget_delegete != null) {
					helper.m_snsget_delegete.txwyDidGet(list);
				}
			}
		});
	}

	public void snsRewards(final Activity ctx) {
		final PassportHelper helper = PassportHelper.model(ctx);
		// The server id is read from m_rewards_svrID, which this method does not set.
		String query = session(helper) + "&svrid=" + urlencode(helper.m_rewards_svrID);
		request(ctx, api("rewards"), setPost(query, ctx), false, new Answer() {
			public void done(JSONObject json) throws JSONException {
				JSONArray list = json.has("list") ? json.getJSONArray("list") : new JSONArray();
				helper.m_rewardsArray = list;
				if (helper.m_snsrewards_delegete != null) {
					helper.m_snsrewards_delegete.txwyDidRewards(list);
				}
			}
		});
	}

	/** Uploads facebook ids of the type ("invite" or "friend"); showResult shows the server's answer. */
	public void SnsSyncFBF_Friends(String type, String fbIds, final boolean showResult, Activity ctx) {
		// All ids go as one URL-encoded ids value, in whatever format the caller joined them.
		String query = session(PassportHelper.model(ctx)) + String.format(Locale.CHINESE, "&type=%s&ids=%s", urlencode(type), urlencode(fbIds));
		request(ctx, api("sync_friends"), setPost(query, ctx), false, new Answer() {
			public void done(JSONObject json) throws JSONException {
				Log.e(TAG, "friends synced: " + json.optString("msg"));
				if (showResult) {
					NotifyWnd.show(json.optString("msg"));
				}
			}
		});
	}

	public void doneShare(String svrId) {
		Activity ctx = CometOptions.appActivity;
		String query = session(PassportHelper.model(ctx)) + "&svrid=" + urlencode(svrId);
		// Share rewards go to their own host, so the URL is built here instead of through api.
		String url = String.format(Locale.CHINESE, "http://%s/api/share", CometOptions.getShareHost());
		request(ctx, url, setPost(query, ctx), false, new Answer() {
			public void done(JSONObject json) throws JSONException {
				Log.e(TAG, "share rewarded: " + json.optInt("count"));
			}
		});
	}

	/** Asks the reply host whether a customer-service reply waits; if so shows it (FBFeedActivity). */
	public void getReply(final Context ctx) {
		final PassportHelper helper = PassportHelper.model(ctx);
		// Without a signed-in uid nothing is sent, so a call before sign-in does nothing.
		if (helper.m_uid == null || helper.m_uid.length() == 0) {
			return;
		}
		final String url = String.format(Locale.CHINESE, "http://%s/api/reply", CometOptions.getReplyHost());
		final String form = setPost(session(helper), ctx);
		(new Thread() {
			public void run() {
				JSONObject json = HttpHelper.post(url, form);
				// A refusal and an answer with an empty tip both count as no reply waiting.
				if (json.optInt("ret", -1) != 0 || json.optString("tip").length() == 0) {
					Log.e(TAG, "no reply waits");
					return;
				}
				// The time of the last reply found, in seconds.
				helper.reply_timestamp = System.currentTimeMillis() / 1000;
				final Intent intent = new Intent(ctx, FBFeedActivity.class);
				// ctx may not be an activity, and starting an activity from any other context
				// requires FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("type", "Reply");
				intent.putExtra("tip", json.optString("tip"));
				intent.putExtra("url", json.optString("url"));
				// The start is posted to the main looper instead of being made from this worker
				// thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						ctx.startActivity(intent);
					}
				});
			}
		}).start();
	}

	public void showReply(final Activity act, String tip, final String url) {
		final PassportHelper helper = PassportHelper.model(act);
		// true while the dialog is up; each button sets it back to false before finishing act.
		helper.m_reply_alert = true;
		AlertDialog dialog = new AlertDialog.Builder(act)
			.setMessage(tip)
			.setPositiveButton(act.getString(getIdentifier(act, "MSG_REPLY_COMFIRM", "string")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					helper.m_reply_alert = false;
					Intent intent = new Intent(act, WebViewActivity.class);
					intent.putExtra("url", url);
					act.startActivity(intent);
					act.finish();
				}
			})
			.setNegativeButton(act.getString(getIdentifier(act, "MSG_REPLY_CANCEL", "string")), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					helper.m_reply_alert = false;
					act.finish();
				}
			})
			.create();
		// Not cancelable, so only the two buttons close it, and each of them resets m_reply_alert.
		dialog.setCancelable(false);
		dialog.show();
	}

	/** The web ad's URL with the signed-in account and the app appended (signed). */
	public String txwyWebAdUrl(Context ctx, String url) {
		if (url == null) {
			return "";
		}
		PassportHelper helper = PassportHelper.model(ctx);
		String query = String.format(Locale.CHINESE, "uid=%s&fuid=%s", urlencode(helper.m_uid), urlencode(helper.m_fuid));
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + setPost(query, ctx);
	}

	// ---------------------------------------------------------------- server calls

	private static String api(String name) {
		return String.format(Locale.CHINESE, "http://%s/api/%s", CometOptions.getHost(), name);
	}

	private static String session(PassportHelper helper) {
		// Not signed here; callers pass it through setPost.
		return String.format(Locale.CHINESE, "uid=%s&sid=%s", urlencode(helper.m_uid), urlencode(helper.m_sid));
	}

	/**
	 * Posts the form on a background thread; on the UI thread an empty answer shows
	 * ERROR_NETWORD_FAILED, a refusal (ret not 0) the server's msg, and a success goes to answer.
	 */
	private void request(final Activity ctx, final String url, final String form, final boolean wait, final Answer answer) {
		if (wait) {
			// The wait dialog is posted to the UI thread before the worker starts, and hidden in
			// the same UI run that handles the answer.
			ctx.runOnUiThread(new Runnable() {
				public void run() {
					NotifyWnd.showWait(ctx.getString(getIdentifier(ctx, "MSG_AUTHING", "string")));
				}
			});
		}
		(new Thread() {
			public void run() {
				final JSONObject json = HttpHelper.post(url, form);
				ctx.runOnUiThread(new Runnable() {
					public void run() {
						if (wait) {
							NotifyWnd.hideWait();
						}
						// An answer with no ret key is treated as a network failure.
						if (!json.has("ret")) {
							NotifyWnd.show(ctx.getString(getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
							return;
						}
						// Any other ret is a refusal: the server's msg is logged and shown, and
						// answer is not called.
						if (json.optInt("ret", -1) != 0) {
							Log.e(TAG, url + " refused: " + json.optString("msg"));
							NotifyWnd.show(json.optString("msg"));
							return;
						}
						try {
							answer.done(json);
						} catch (JSONException e) {
							Log.e(TAG, url + " answered " + json + ": " + e);
							NotifyWnd.show(ctx.getString(getIdentifier(ctx, "ERROR_INTERNAL", "string")));
						}
					}
				});
			}
		}).start();
	}

	private static int getIdentifier(Context ctx, String name, String type) {
		// Gives 0 when the name is unknown, and getString of 0 then throws.
		return ctx.getApplicationContext().getResources().getIdentifier(name, type, ctx.getPackageName());
	}

	private static String md5(String s) {
		try {
			// Each byte is masked to 0..255 and printed as two lowercase hex digits: -1 becomes ff
			// and 10 becomes 0a, so the result is always 32 characters.
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format(Locale.CHINESE, "%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Turned into an unchecked exception, so callers such as setPost need no try.
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- static facts and tools

	public static String urlencode(String s) {
		// null becomes empty, so an unset field is sent as key= with no value. URLEncoder writes a
		// space as +.
		if (s == null) {
			return "";
		}
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the raw text if the encoding is refused.
			return s;
		}
	}

	public static String getIMEI(Context ctx) {
		// Any failure, such as a SecurityException without the phone permission, gives an empty
		// string instead of an exception.
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			Log.e(TAG, "no IMEI: " + e);
			return "";
		}
	}

	public static String getLocalMacAddress(Context ctx) {
		WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String mac = wifi.getConnectionInfo().getMacAddress();
		// A null address becomes an empty string.
		return mac == null ? "" : mac;
	}

	/** The TalkingData app id of an app; "" for an app without one. */
	public static String getTalkingDataID(String appid) {
		// Exactly one app id maps to a value; every other id gets an empty string.
		if (appid.equals("YOUR_APP_ID")) {
			return "YOUR_TALKINGDATA_APP_ID";
		}
		return "";
	}

	/** The Party Track app id and key of an app; null for an app without them. */
	public static String[] getParty(String appid) {
		// Exactly one app id maps to a pair; every other id gets null, so callers must check for
		// it.
		if (appid.equals("YOUR_APP_ID")) {
			return new String[] { "0", "YOUR_PARTY_KEY" };
		}
		return null;
	}

	/** Games whose guests already have a name: binding keeps it and only sets a password. */
	public static boolean isOldGame(String appid) {
		// An exact string match against a fixed list; a null appid throws NullPointerException.
		return appid.equals("1443") || appid.equals("1424") || appid.equals("2405")
				|| appid.equals("130014") || appid.equals("130016") || appid.equals("130017") || appid.equals("130018");
	}

	/** Facebook's key hash: base64 of the SHA digest of the app's signing signature. */
	public static String getHashKey(Activity ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures != null) {
				// The method returns inside the first pass, so only the first signature is hashed.
				// SHA is SHA-1 in the standard providers, and NO_WRAP keeps the result on one
				// line.
				for (Signature signature : info.signatures) {
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "no key hash: " + e);
		}
		return "";
	}

	/** Google Analytics event; the app has no GA library, so the event goes to the log. */
	public static void gaTracker(String event, String action, String label, Long value) {
		// The four fields are joined with |, with value printed as a whole number.
		Log.e("gaTracker", String.format(Locale.CHINESE, "%s|%s|%s|%d", event, action, label, value));
	}

	/** The app's obb folder. */
	public static String getObb(Activity ctx) {
		return ctx.getObbDir().getAbsolutePath();
	}

	/** Tells, in the log, whether the address answers. */
	public static void ping(final String ip) {
		(new Thread() {
			public void run() {
				boolean reachable = false;
				try {
					// isReachable blocks for up to 3000 ms, which is why it runs on its own
					// thread; a lookup failure counts as unreachable.
					reachable = InetAddress.getByName(ip).isReachable(3000);
				} catch (Exception e) {
					Log.e("ping", ip + " " + e);
				}
				Log.e("ping", ip + (reachable ? " reachable" : " unreachable"));
			}
		}).start();
	}

	public static void startBrower(Activity ctx, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		ctx.startActivity(intent);
	}

	/** True when the top task belongs to another app. */
	public static boolean isApplicationBroughtToBackground(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is asked for; when none is listed, the app counts as in the
		// foreground.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && !tasks.isEmpty()) {
			ComponentName top = tasks.get(0).topActivity;
			return top != null && !top.getPackageName().equals(ctx.getPackageName());
		}
		return false;
	}

	public static boolean isScreenLocked(Context ctx) {
		KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
		return km.isKeyguardLocked();
	}

	public static String getVersion(Context ctx) {
		try {
			String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			// A missing versionName becomes an empty string.
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** An alarm after delay ms: "Once" fires once, any other type every interval ms. */
	public static void TxwyAlarmService(Context ctx, long delay, String type, long interval, PendingIntent intent) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Wall-clock time with RTC_WAKEUP, so the alarm wakes the device. Example: delay 5000 and
		// interval 60000 fire 5 s from now, then every minute.
		long at = System.currentTimeMillis() + delay;
		if (type.equals("Once")) {
			am.set(AlarmManager.RTC_WAKEUP, at, intent);
		} else {
			am.setRepeating(AlarmManager.RTC_WAKEUP, at, interval, intent);
		}
		Log.e(TAG, String.format(Locale.CHINESE, "alarm %s in %d ms every %d ms", type, delay, interval));
	}

	public static void TxwyAlarmCancel(Context ctx, PendingIntent intent) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Cancels only alarms whose PendingIntent matches this one; for one built by alarmIntent,
		// the same flag and request code are needed.
		am.cancel(intent);
	}
}
