/*
 * Runs in-app purchases through a single shared IabHelper. init builds the helper. pay starts
 * setup and queries inventory for one SKU, then either resubmits a purchase the user already owns
 * or asks the pay host for an order id. With that id it launches the purchase flow, posts the
 * signed receipt back to the pay host, and consumes the purchase once the server accepts it. Work
 * moves between the UI thread, billing callbacks and background threads, so later steps read
 * shared fields (m_sku, m_mark, m_svrId, m_Inventory and the static m_ctx) that earlier steps set.
 * init must run before pay, missOrderPay or queryInventory, and many failure paths show a coded
 * error through showFails.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.soldevel.passport.model.billing.IabException;
import com.soldevel.passport.model.billing.IabHelper;
import com.soldevel.passport.model.billing.IabResult;
import com.soldevel.passport.model.billing.Inventory;
import com.soldevel.passport.model.billing.Purchase;
import com.soldevel.passport.model.billing.SkuDetails;
import com.soldevel.passport.sdk.SDKTxwyPassport;

import it.partytrack.sdk.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CometIabHelper {
	static final String TAG = "CometIabHelper";

	/**
	 * Shared instance, created on the first call to model() and returned on every later call; the
	 * static listeners reach instance state only through it.
	 */
	private static CometIabHelper m_obj = null;
	public static CometIabHelper model() {
		if (m_obj != null)
			return m_obj;
		m_obj = new CometIabHelper();
		return m_obj;
	}

	/**
	 * Set by pay and missOrderPay and read later by the inventory listener and getOrder on other
	 * threads, so they always describe the most recent pay call.
	 */
	public String m_sku;
	/**
	 * Set by init and sent as serverId in every order request form.
	 */
	public String m_svrId;
	public String m_mark;

	/**
	 * Replaced on each init and set to null by dispose; the setup and purchase callbacks test it
	 * for null to stop once the helper has been disposed.
	 */
	public IabHelper m_IabHelper = null;
	/**
	 * Set by each successful inventory query; the consume listener reads SKU details from it to
	 * report price and currency.
	 */
	public Inventory m_Inventory = null;

	/**
	 * Returns the key held by PassportHelper for the current activity, or an empty string when
	 * that key has length zero.
	 */
	public static String getIABPubKey(String m_appid) {
		Context ctx = CometOptions.appActivity;
		if (PassportHelper.model(ctx).m_pubkey == ""
				|| PassportHelper.model(ctx).m_pubkey.length() == 0)
			return "";
		return 	PassportHelper.model(ctx).m_pubkey;
	}

	/**
	 * Returns false before init or after dispose, so the caller handles the result itself;
	 * otherwise the helper decides whether the result belongs to the purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_IabHelper == null)
			return false;
		return m_IabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void dispose() {
		if (m_IabHelper != null) {
			m_IabHelper.dispose();
			m_IabHelper = null;
		}
	}

	/**
	 * Any previous helper is disposed first so only one is live at a time; the activity is stored
	 * in the static m_ctx used by showFails, the UI-thread posts and launchPurchaseFlow.
	 */
	public void init(Activity ctx, String svrId) {
		if (m_IabHelper != null) {
			m_IabHelper.dispose();
			m_IabHelper = null;
		}

		m_svrId = svrId;
		m_ctx = ctx;
		String m_appid = PassportHelper.model(ctx).m_appid;
		// The helper gets the application context, while the activity itself is kept separately
		// for launching the purchase flow.
		m_IabHelper = new IabHelper(ctx.getApplicationContext(), getIABPubKey(m_appid));
		Log.d("pubkey", getIABPubKey(PassportHelper.model(ctx).m_appid));
		// enable debug logging (for a production application, you should set this to false).
		m_IabHelper.enableDebugLogging(true);
	}

	/**
	 * 充值
	 * @param sku 是Google Play上注册的支付ID
	 * @param mark 额外信息
	 */
	public void pay(final String sku, String mark) {
		m_sku = sku;
		m_mark = mark;
		// Setup runs again on every pay call; only a successful setup leads on to the asynchronous
		// inventory query handled by mGotInventoryListener.
		m_IabHelper.startSetup(
				new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						Log.d(TAG, "Setup finished.");
						// Setup failure shows code "01" and, unless m_isclose_m_ctx is set,
						// reports payCancelled.
						if (result.isSuccess() == false) {
							Log.d(TAG, "Problem setting up in-app billing: " + result);
							showFails("01");
							if (!PassportHelper.model(CometOptions.appActivity).m_isclose_m_ctx) {
								Log.e(TAG, "sdk txwyPayCancelled start");
								CometPassport.model().payCancelled();
								Log.e(TAG, "sdk txwyPayCancelled end");
							}
							return;
						}

						// Have we been disposed of in the meantime? If so, quit.
						if (m_IabHelper == null) return;

						// IAB is fully set up. Now, let's get an inventory of stuff we own.
						Log.d(TAG, "Setup successful. Querying inventory.");
						// Only the requested SKU is asked for details, which is what lets the
						// listener find it later with getSkuDetails(m_sku).
						List<String> moreSkus = new ArrayList<String>();
						moreSkus.add(sku);
						try {
							m_IabHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
						}
						catch (Exception e) {}
					}
				});
	}
	/**
	 * Same setup path as pay, but its listener only resubmits purchases already owned and never
	 * asks for a new order.
	 */
	public void missOrderPay(final String sku, String mark) {
		m_sku = sku;
		m_mark = mark;
		m_IabHelper.startSetup(
				new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						Log.d(TAG, "Setup finished.");
						if (result.isSuccess() == false) {
							Log.d(TAG, "Problem setting up in-app billing: " + result);
							showFails("01");
							if (!PassportHelper.model(CometOptions.appActivity).m_isclose_m_ctx) {
								Log.e(TAG, "sdk txwyPayCancelled start");
								CometPassport.model().payCancelled();
								Log.e(TAG, "sdk txwyPayCancelled end");
							}
							return;
						}

						// Have we been disposed of in the meantime? If so, quit.
						if (m_IabHelper == null) return;

						// IAB is fully set up. Now, let's get an inventory of stuff we own.
						Log.d(TAG, "Setup successful. Querying inventory.");
						List<String> moreSkus = new ArrayList<String>();
						moreSkus.add(sku);
						try {
							m_IabHelper.queryInventoryAsync(true, moreSkus, mMissOrderGotInventoryListener);
						}
						catch (Exception e) {}
					}
				});
	}
	/**
	 * 取第三方支付订单号
	 * @param amount 数量
	 * @param currency 货币单位（如：HKD）
	 * @param cur 货币类型
	 * @param mark 自定义数据
	 * @param level 充值等级
	 */
	public void getAdOrder(final String amount, final String currency, final int cur,
							 final String mark, final Integer level) {
		// The request is sent on a new thread because HttpHelper.post is a network call; results
		// are shown through showFails, which posts back to the UI thread.
		final Context ctx = CometOptions.appActivity;
		(new Thread() {
			public void run() {
			String form;
			String url;
			JSONObject json;
				// For this appid the form carries fixed game, passport and user values instead of
				// the logged-in user's values.
				if(PassportHelper.model(ctx).m_appid.equals("10000000")){
					form = String.format(Locale.CHINESE, "amount=%s&currency=%s&cur=%d&gameId=%s&serverId=%s&passportid=%d&username=%s&paytype=54&mark=%s&level=%d",
							amount, currency, cur, "14051", m_svrId, 123456, CometPassport.urlencode("idio"), CometPassport.urlencode(mark), level);
					url = String.format(Locale.CHINESE, "http://%s/srv/getorder.ashx", CometOptions.getPayHost());
				}else {
					// passportid is filled with %d from Integer.parseInt(m_uid), so m_uid must be
					// a decimal integer string here.
					form = String.format(Locale.CHINESE, "amount=%s&currency=%s&cur=%d&gameId=%s&serverId=%s&passportid=%d&username=%s&paytype=54&mark=%s&level=%d",
							amount, currency, cur, PassportHelper.model(ctx).m_appid, m_svrId, Integer.parseInt(PassportHelper.model(ctx).m_uid), CometPassport.urlencode(PassportHelper.model(ctx).m_uname), CometPassport.urlencode(mark), level);
					url = String.format(Locale.CHINESE, "http://%s/srv/getorder.ashx", CometOptions.getPayHost());
				}
					Log.d(TAG, form);
					// 发送POST请求
					json = HttpHelper.post(url, form);
					try {
						String r = "";
						if (json.has("ret")){
							r = json.get("ret").toString();
						}else if (json.has("code")) {
							r = json.get("code").toString();
						}
						// The status comes from "ret", or from "code" when "ret" is absent; with
						// neither key present r stays empty and counts as 0, which means success.
						// For example, {"ret":"3","msg":"x"} gives 3, so "x" is shown and the pay
						// is cancelled.
						int ret = r.length() == 0 ? 0 : Integer.parseInt(r);
						if (ret != 0) {
							String msg = "";
							if (json.has("msg")){
								msg = json.get("msg").toString();
							}else if (json.has("code")) {
								msg = json.get("Msg").toString();
							}
							showFails(msg);
							if (!PassportHelper.model(CometOptions.appActivity).m_isclose_m_ctx) {
								Log.e(TAG, "sdk txwyPayCancelled start");
								CometPassport.model().payCancelled();
								Log.e(TAG, "sdk txwyPayCancelled end");
							}
							Log.e(TAG, msg);
							return;
						}
						// On success the order id is read from the "Msg" field, and the amount
						// must parse as an int before it is passed on with that id.
						final String orderId = json.get("Msg").toString();
						Advertise.model().spendTapjoyPoints(Integer.parseInt(amount), orderId);

						Log.d(TAG, "Order ID :" + orderId);
					} catch (JSONException e) {
						e.printStackTrace();
					}

			}


		}).start();
	}

	/**
	 * Starts setup and, inside its callback, queries inventory synchronously for all of moreSkus.
	 * The SKU details go to the inventory delegate; each failure (codes "01", "08" or "09")
	 * instead calls txwyDidInventory with no arguments.
	 */
	public void queryInventory(final List<String> moreSkus) {
		m_IabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				final Context ctx = CometOptions.appActivity;
				if (result.isSuccess() == false) {
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					showFails("01");
					Log.e(TAG, "sdk txwyDidInventory start");
					PassportHelper.model(ctx).m_inventory_delegete.txwyDidInventory();
					Log.e(TAG, "sdk txwyDidInventory end");
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (m_IabHelper == null) {
					showFails("08");
					Log.e(TAG, "sdk txwyDidInventory start");
					PassportHelper.model(ctx).m_inventory_delegete.txwyDidInventory();
					Log.e(TAG, "sdk txwyDidInventory end");
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d(TAG, "Setup successful. Querying inventory.");

				final List<SkuDetails> skus = new ArrayList<SkuDetails>();
				try {
					Inventory inv = m_IabHelper.queryInventory(true, moreSkus);
					// skus keeps the order of moreSkus, one entry per requested name, holding
					// whatever getSkuDetails returned for it.
					for (String sku : moreSkus) {
						SkuDetails d = inv.getSkuDetails(sku);
						Log.d(TAG, "Get sku details: " + d);
						skus.add(d);
					}
					// The delegate is called on the UI thread of the activity stored by init.
					m_ctx.runOnUiThread(
						new Runnable() {
							public void run() {
								Log.e(TAG, "sdk txwyDidInventory start");
								PassportHelper.model(ctx).m_inventory_delegete.txwyDidInventory(skus);
								Log.e(TAG, "sdk txwyDidInventory end");
							}
						});
				} catch (IabException e) {
					showFails("09");
					Log.e(TAG, "sdk txwyDidInventory start");
					PassportHelper.model(ctx).m_inventory_delegete.txwyDidInventory();
					Log.e(TAG, "sdk txwyDidInventory end");
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Set by init and shared by the static listeners and showFails; they all need init to have run
	 * first.
	 */
	public static Activity m_ctx;

	// Listener that's called when we finish querying the items and subscriptions we own
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				showFails("04");
				if (!PassportHelper.model(CometOptions.appActivity).m_isclose_m_ctx) {
					Log.e(TAG, "sdk txwyPayCancelled start");
					CometPassport.model().payCancelled();
					Log.e(TAG, "sdk txwyPayCancelled end");
				}
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// Kept so that the consume listener can later look up the bought SKU's amount and
			// currency.
			CometIabHelper.model().m_Inventory = inventory;

				List<String> SkuList = inventory.getAllOwnedSkus();

				// An owned purchase left over from an earlier attempt is submitted before a new order is made
				for (int i = 0; i < SkuList.size(); i++) {
					String sku = SkuList.get(i);
					Purchase ownedPurchase = inventory.getPurchase(sku);
					if (ownedPurchase != null) {
						Log.d(TAG, "We have " + sku + ". Consuming it.");
						String info = CometOptions.appActivity.getString(model().getIdentifier("ERROR_PAY_RETRY", "string"));
						NotifyWnd.show(info);
						// Only the first owned purchase found is submitted, and the method
						// returns, so no new order is made on this attempt; for example, owning A
						// while requesting B resubmits A and skips B.
						model().submit(ownedPurchase);
						return;
					}
				}

			Log.d(TAG, "Initial inventory query finished.");
			// d is null when the query returned no details for m_sku; getOrder treats that case as
			// failure "10".
			SkuDetails d = inventory.getSkuDetails(model().m_sku);

			model().getOrder(d);
		}
	};

	// Listener that's called when we finish querying the items and subscriptions we own
	static IabHelper.QueryInventoryFinishedListener mMissOrderGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				showFails("04");
				if (!PassportHelper.model(CometOptions.appActivity).m_isclose_m_ctx) {
					Log.e(TAG, "sdk txwyPayCancelled start");
					CometPassport.model().payCancelled();
					Log.e(TAG, "sdk txwyPayCancelled end");
				}
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			CometIabHelper.model().m_Inventory = inventory;

			List<String> SkuList = inventory.getAllOwnedSkus();

			for (int i = 0; i < SkuList.size(); i++) {
				String sku = SkuList.get(i);
				Purchase ownedPurchase = inventory.getPurchase(sku);
				if (ownedPurchase != null) {
					Log.d(TAG, "We have " + sku + ". Consuming it.");
					String info = CometOptions.appActivity.getString(model().getIdentifier("ERROR_PAY_RETRY", "string"));
					NotifyWnd.show(info);
					model().submit(ownedPurchase);
					return;
				}
			}

			// With nothing owned the flow simply ends, with no order and no delegate callback.
			Log.d(TAG, "Initial inventory query finished.");
		}
	};

	/**
	 * Needs SKU details with a non-empty currency. It posts an order request (paytype 47, cur 3,
	 * amount and currency from the details, level from m_incoming_pay_level) on a new thread, then
	 * launches the purchase flow carrying the returned order id.
	 */
	private void getOrder(final SkuDetails sku) {
		final Context ctx = CometOptions.appActivity;
		if (sku == null || sku.getCur().length() ==0){
			showFails("10");
			if (!PassportHelper.model(CometOptions.appActivity).m_isclose_m_ctx) {
				Log.e(TAG, "sdk txwyPayCancelled start");
				CometPassport.model().payCancelled();
				Log.e(TAG, "sdk txwyPayCancelled end");
			}
			return;
		}
		(new Thread() {
			public void run() {
				String form;
				String url;
				JSONObject json;
				if(PassportHelper.model(ctx).m_appid.equals("10000000")){
					form = String.format(Locale.CHINESE, "amount=%s&currency=%s&cur=3&gameId=%s&serverId=%s&passportid=%d&username=%s&paytype=47&mark=%s&level=%d",
							sku.getAmount(), sku.getCur(), "14051", m_svrId, 123456, CometPassport.urlencode("idio"), CometPassport.urlencode(m_mark), PassportHelper.model(ctx).m_incoming_pay_level);
					url = String.format(Locale.CHINESE, "http://%s/srv/getorder.ashx", CometOptions.getPayHost());
				}else {
					form = String.format(Locale.CHINESE, "amount=%s&currency=%s&cur=3&gameId=%s&serverId=%s&passportid=%d&username=%s&paytype=47&mark=%s&level=%d",
							sku.getAmount(), sku.getCur(), PassportHelper.model(ctx).m_appid, m_svrId, Integer.parseInt(PassportHelper.model(ctx).m_uid), CometPassport.urlencode(PassportHelper.model(ctx).m_uname), CometPassport.urlencode(m_mark), PassportHelper.model(ctx).m_incoming_pay_level);
					url = String.format(Locale.CHINESE, "http://%s/srv/getorder.ashx", CometOptions.getPayHost());
				}
					Log.e(TAG, url);
					Log.e(TAG, form);
					// 发送POST请求
					json = HttpHelper.post(url, form);
					try {
						String r = "";
						if (json.has("ret")) {
							r = json.get("ret").toString();
						} else if (json.has("code")) {
							r = json.get("code").toString();
						}
						// Same status rule as in getAdOrder: "ret", else "code", with an absent
						// status read as success.
						int ret = r.length() == 0 ? 0 : Integer.parseInt(r);
						if (ret != 0) {
							String msg = "";
							if (json.has("msg")){
								msg = json.get("msg").toString();
							}else if (json.has("code")) {
								msg = json.get("Msg").toString();
							}
							showFails(msg);
							if (!PassportHelper.model(CometOptions.appActivity).m_isclose_m_ctx) {
								Log.e(TAG, "sdk txwyPayCancelled start");
								CometPassport.model().payCancelled();
								Log.e(TAG, "sdk txwyPayCancelled end");
							}
							Log.e(TAG, msg);
							return;
						}
						final String orderId = json.get("Msg").toString();
						// The order id is passed to the purchase flow as a JSON developer payload
						JSONObject obj = new JSONObject();
						obj.put("orderid", json.get("Msg").toString());
						final String mark = obj.toString();

						Log.d(TAG, "Order ID :" + mark);
						// The request code is the appid parsed as an int, so handleActivityResult
						// must later receive that same code for the flow to finish.
						m_IabHelper.launchPurchaseFlow(m_ctx, m_sku,
								Integer.parseInt(PassportHelper.model(ctx).m_appid), mPurchaseFinishedListener, mark);

						// The charge request is recorded only when a non-empty TalkingData id
						// exists for the appid; the order id links it to the onChargeSuccess call
						// in submit.
						String TalkingDataAppID = CometPassport.getTalkingDataID(PassportHelper.model(ctx).m_appid);
						if (TalkingDataAppID !="" && TalkingDataAppID.length()!= 0){
										Log.e(TAG, "ordid:" + orderId);
										Log.e(TAG, "Title:" + sku.getTitle());
										Log.e(TAG, "Amount:" + sku.getAmount());
										Log.e(TAG, "Cur:" + sku.getCur());
										Log.e(TAG, "TalkingDataAppID:" + TalkingDataAppID);
										TDGAVirtualCurrency.onChargeRequest(orderId, sku.getTitle(), sku.getAmount(), sku.getCur(), sku.getAmount(), "google play");
						}


					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed reply or failed JSON build shows "05" and, unless
						// m_isclose_m_ctx is set, cancels.
						showFails("05");
						if (!PassportHelper.model(CometOptions.appActivity).m_isclose_m_ctx) {
							Log.e(TAG, "sdk txwyPayCancelled start");
							CometPassport.model().payCancelled();
							Log.e(TAG, "sdk txwyPayCancelled end");
						}
					}


			}
		}).start();


	}

	/**
	 * An instance field rather than static, so it reads m_IabHelper directly.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
			= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			Log.e(TAG, "code is: " + result.getResponse());
			// if we were disposed of in the meantime, quit.
			if (m_IabHelper == null) return;

			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				// A user cancel shows no error. Other failures show "02", and both kinds still
				// reset the click guards and report payCancelled whatever m_isclose_m_ctx holds.
				if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
					showFails("02");
				}
				try {
					// Each guard reset has its own try, so an exception from one still lets the
					// other run.
					InventoryActivity.lastClick = 0;
				}catch (Exception e){

				}
				try {
					SDKTxwyPassport.lastClick = 0;
				}catch (Exception e){

				}
				Log.e(TAG, "sdk txwyPayCancelled start");
				CometPassport.model().payCancelled();
				Log.e(TAG, "sdk txwyPayCancelled end");
				return;
			}

			Log.d(TAG, "Purchase successful.");

			Log.d(TAG, "Purchase is " + purchase.getSku() + ". Starting consumption.");

			// The purchase is only consumed after the server accepts the receipt in submit.
			model().submit(purchase);
		}
	};

	/**
	 * Wraps the purchase's original JSON and signature in one receipt object, URL-encodes it as
	 * the form field receipt and posts it on a new thread. Consumption only happens when the reply
	 * status is 0, so a rejected receipt leaves the purchase owned; the next inventory query then
	 * finds it and submits it again.
	 */
	private void submit(final Purchase purchase) {
		(new Thread() {
			public void run() {
				JSONObject obj = new JSONObject();
				try {
					obj.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
					obj.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
				} catch (JSONException e) {
					e.printStackTrace();
					showFails("06");
					if (!PassportHelper.model(CometOptions.appActivity).m_isclose_m_ctx) {
						Log.e(TAG, "sdk txwyPayCancelled start");
						CometPassport.model().payCancelled();
						Log.e(TAG, "sdk txwyPayCancelled end");
					}
					return;
				}
				String receipt = obj.toString();


				// 发送POST请求
				String form = String.format(Locale.CHINESE, "receipt=%s", CometPassport.urlencode(receipt));
				Log.d(TAG, form);
				String url = String.format(Locale.CHINESE,
						"http://%s/pay/googleplay/callback.ashx?format=json",
						CometOptions.getPayHost());
				Log.e(TAG, url);

				JSONObject json = HttpHelper.post(url, form);
				try {
					String r = "";
					if (json.has("ret")) {
						r = json.get("ret").toString();
					} else if (json.has("code")) {
						r = json.get("code").toString();
					}
					// Same status rule as getOrder; here msg is read whether or not the call
					// failed, so it can be logged.
					int ret = r.length() == 0 ? 0 : Integer.parseInt(r);
					String msg = "";
					if (json.has("msg")) {
						msg = json.get("msg").toString();
					} else if (json.has("code")) {
						msg = json.get("Msg").toString();
					}
					String orderid = "";
					Log.d(TAG, "Payment Submit:" + msg);

					if (ret != 0) {
						showFails(msg);
						if (!PassportHelper.model(CometOptions.appActivity).m_isclose_m_ctx) {
							Log.e(TAG, "sdk txwyPayCancelled start");
							CometPassport.model().payCancelled();
							Log.e(TAG, "sdk txwyPayCancelled end");
						}
						return;
					}else{
						// orderid stays empty when a successful reply has no "orderid" key, and
						// that empty value is still passed to onChargeSuccess.
						if (json.has("orderid")) {
							orderid = json.get("orderid").toString();
						}
					}
					String TalkingDataAppID = CometPassport.getTalkingDataID(PassportHelper.model(CometOptions.appActivity).m_appid);
					if (TalkingDataAppID !="" && TalkingDataAppID.length()!= 0){
									Log.e(TAG, "submit orderId:" + orderid);
									TDGAVirtualCurrency.onChargeSuccess(orderid);
									Log.e(TAG, "onChargeSuccess ok");
					}

					// consumeAsync is posted to the UI thread from this worker thread.
					m_ctx.runOnUiThread(
							new Runnable() {
								public void run() {
									m_IabHelper.consumeAsync(purchase, mConsumeFinishedListener);
								}
							}
					);

				} catch (JSONException e) {
					e.printStackTrace();
					showFails("07");
					if (!PassportHelper.model(CometOptions.appActivity).m_isclose_m_ctx) {
						Log.e(TAG, "sdk txwyPayCancelled start");
						CometPassport.model().payCancelled();
						Log.e(TAG, "sdk txwyPayCancelled end");
					}
					return;
				}
			}
		}).start();
	}

	/**
	 * On success, when m_isclose_m_ctx is set, the activity is first finished with RESULT_OK. The
	 * listener then reports txwyDidPay with the SKU, amount, currency and a quantity of 1, taken
	 * from m_Inventory. Any exception there, such as missing details, is only printed, so the
	 * delegate is not told.
	 */
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

					if (result.isSuccess()) {
						Log.d(TAG, "Consumption successful. Provisioning.");
						if (PassportHelper.model(m_ctx).m_isclose_m_ctx) {
							Intent i = new Intent();
							m_ctx.setResult(Activity.RESULT_OK, i);
							m_ctx.finish();
						}
						try {
							Log.e(TAG, "sdk txwyDidPay start");
							SkuDetails d = model().m_Inventory.getSkuDetails(purchase.getSku());
							PassportHelper.model(m_ctx).m_pay_delegete.txwyDidPay(d.getSku(), d.getAmount(), d.getCur(), 1);
							String [] party = CometPassport.getParty(PassportHelper.model(m_ctx).m_appid);
							// Track.payment is recorded only when getParty returns a non-null
							// array for the appid.
							if (party !=null) {
								Track.payment(d.getSku(), d.getAmount(), d.getCur(), 1);
							}
							Log.e(TAG, "sdk txwyDidPay end");
						}catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Log.d(TAG, "Error while consuming: " + result);
						// A consume failure shows "03" and cancels unless m_isclose_m_ctx is set;
						// the purchase stays owned.
						showFails("03");
						if (!PassportHelper.model(CometOptions.appActivity).m_isclose_m_ctx) {
							Log.e(TAG, "sdk txwyPayCancelled start");
							CometPassport.model().payCancelled();
							Log.e(TAG, "sdk txwyPayCancelled end");
						}
					}
					Log.d(TAG, "End consumption flow.");
				}
			};

	/**
	 * Looks up the resource by name and type in m_ctx's package; Android returns 0 when no such
	 * resource exists.
	 */
	public int getIdentifier(String name, String defType) {
		return m_ctx.getApplicationContext().getResources().getIdentifier(name, defType, m_ctx.getPackageName());
	}

	/**
	 * Safe to call from worker threads because the message is posted to m_ctx's UI thread. The
	 * ERROR_PAY_FAILED string is formatted with the code as its argument, for example "04", and
	 * the InventoryActivity click guard is reset.
	 */
	public static void showFails(final String code) {
		m_ctx.runOnUiThread(new Runnable() {
			public void run() {
				String msg = CometOptions.appActivity.getString(model().getIdentifier("ERROR_PAY_FAILED", "string"));
				NotifyWnd.show(String.format(CometOptions.lang, msg, code));
				InventoryActivity.lastClick = 0;
			}
		});
	}
}
