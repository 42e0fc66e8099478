/*
 * Runs an in-app purchase for one SKU through IabHelper and reports the outcome to the
 * OtherPayDelegete held by PassportHelper. init must run first, because it builds the static
 * helper and saves the activity. otherPay then stores the SKU and mark and starts setup, which
 * queries inventory. The inventory listener either delivers an owned purchase that was not yet
 * consumed or starts the purchase flow. A successful purchase goes through submit, which reports
 * txwyDidPay and then consumes it. Each failure shows a coded error toast ("01" to "04") and calls
 * txwyPayCancelled with the stored mark. The host activity must pass its activity results to
 * handleActivityResult.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.soldevel.passport.model.billing.IabHelper;
import com.soldevel.passport.model.billing.IabResult;
import com.soldevel.passport.model.billing.Inventory;
import com.soldevel.passport.model.billing.Purchase;
import com.soldevel.passport.model.billing.SkuDetails;
import com.soldevel.passport.sdk.SDKTxwyPassport;

import it.partytrack.sdk.Track;

import java.util.ArrayList;
import java.util.List;

public class OtherIabHelper {
	static final String TAG = "OtherIabHelper";
	/**
	 * The helper and the activity are static and shared through the single instance, and the
	 * static listeners reach instance state through model(). A null helper means dispose has run,
	 * which the purchase listener checks.
	 */
	private static IabHelper m_OIabHelper = null;
	private String m_svrId;
	private String m_sku;
	private String m_mark;
	private static Activity m_octx ;
	private static OtherIabHelper m_obj = null;
	private Inventory m_Inventory = null;
	
	/**
	 * The instance is created lazily on the first call and returned unchanged on every later call.
	 */
	public static OtherIabHelper model() {
		if (m_obj != null) {
			return m_obj;
		} else {
			m_obj = new OtherIabHelper();
			return m_obj;
		}
		
	}
	
	/**
	 * Returns false when init has not run or dispose has cleared the helper, so the caller must
	 * handle the result itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_OIabHelper == null) {
			return false;
		}
		
		return m_OIabHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void dispose() {
		if (m_OIabHelper != null) {
			m_OIabHelper.dispose();
			m_OIabHelper = null;
		}
	}
	public static String getIABPubKey(String m_appid) {
		Context ctx = CometOptions.appActivity ;
		// A stored key from PassportHelper takes priority. It is used only when its length is
		// non-zero.
		if (PassportHelper.model(ctx).m_pubkey != "" && PassportHelper.model(ctx).m_pubkey.length() != 0) {
			return PassportHelper.model(ctx).m_pubkey ;
		}
		
		// The built-in key is returned for this one appid only. Every other appid without a stored
		// key gets an empty string.
		if (PassportHelper.model(ctx).m_appid.equals("10000000")) {
			return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAouAefRuo6u42wNjV0kbP64u3i6P5wkJoLknmooa/hpekIJdGuFaWDKjyFMMc6hSpJ2qCLCeW1YeB/53dF5a6ICkl5uRKs8QzZo2ddDOgabIJdV3ohd8VrCE9AXzTVvLKLjheYgBYlZYur5IwcBh6Ig7IW6V6IyphEPv/FHwyYwZh0s/0L262WGC//wJmAOUW/4QpYdYRkHe1lUBmiNPjUuhADpPJtbflZ/FbrWSsc5KoN4yC+YnBpZl5Sp7J14xmBwsWKla0wOrSvJPQvUTfis/1N5LDnPdcUaPHzI5BvJLkq7EM6nHCGE7HKR11DuuqpU91j8f2vj4KtFtqw0FgEwIDAQAB";
		}
		return "";
	}
	/**
	 * Any earlier helper is disposed before a new one is built, so calling init again leaves only
	 * one helper live.
	 */
	public void init(Activity ctx) {
		if (m_OIabHelper != null) {
			m_OIabHelper.dispose();
			m_OIabHelper = null;
		}

		m_octx = ctx ;
		// This call makes sure the PassportHelper singleton exists before its appid and key are
		// read. If it does not exist yet, it is created with this activity.
		PassportHelper.model(ctx) ;
		m_OIabHelper = new IabHelper(ctx.getApplicationContext(),
				getIABPubKey(PassportHelper.model(ctx).m_appid));
		Log.d("pubkey", "pubkey" + getIABPubKey(PassportHelper.model(ctx).m_appid));
		
		m_OIabHelper.enableDebugLogging(true);
	}

	/**
	 * init must have run, because m_OIabHelper is used here without a null check. The SKU and mark
	 * are kept in fields because the later listeners read them.
	 */
	public void otherPay(final String sku, final String mark) {
		m_sku = sku;
		m_mark = mark;
		Log.e(TAG, "go other");
		m_OIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.e(TAG, "Setup finished.");

				// Setup failure shows code "01" and reports a cancel with the mark passed to this
				// call.
				if (!result.isSuccess()) {
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					showFails("01");
				Log.e(TAG, "sdk txwyPayCancelled start");
				PassportHelper.model(CometOptions.appActivity).m_otherpay_delegete.txwyPayCancelled(mark);
				Log.e(TAG, "sdk txwyPayCancelled end");
				return;
				} else if (m_OIabHelper != null) {
					Log.d(TAG, "Setup successful. Querying inventory.");

					// The requested SKU is added so that its SkuDetails are in the inventory used
					// later by submit.
					List<String> moreSkus = new ArrayList<String>();
					moreSkus.add(sku);
					// If starting the query throws, the error is dropped and neither the inventory
					// listener nor the delegate is called.
					try {
						m_OIabHelper.queryInventoryAsync(true, moreSkus,
								mGotInventoryListener);
					} catch (Exception ex) {
						
					}
				}
			}
		});
	}

	IabHelper.OnIabPurchaseFinishedListener mOPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.e(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);
			Log.e(TAG,"code is: " + result.getResponse());

			// if we were disposed of in the meantime, quit.
			if (m_OIabHelper == null)
				return;

			// A user cancel reports txwyPayCancelled without a toast. Any other failure first
			// shows code "02".
			if (result.isFailure()) {
				
				Log.d(TAG, "Error purchasing: " + result);
				
				if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
					showFails("02");
				}

                // Each counter reset sits in its own try block, so an error in one cannot skip the
                // other reset or the cancel callback.
                try{
                	InventoryActivity.lastClick=0;
                }catch(Exception ex){
                	
                }
                
                try{
                	SDKTxwyPassport.lastClick = 0 ;
                }catch(Exception e){
                	
                }
				Log.e(TAG, "sdk txwyPayCancelled start");
				PassportHelper.model(CometOptions.appActivity).m_otherpay_delegete.txwyPayCancelled(m_mark);
				Log.e(TAG, "sdk txwyPayCancelled end");
				return;
			}

			Log.d(TAG, "Purchase successful.");
			Log.d(TAG, "Purchase is " + purchase.getSku() + ". Starting consumption.");
			
			// On success the purchase is delivered and consumed through submit.
			model().submit(purchase);
		}
	};
	
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.e(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				
				// A failed inventory query shows code "04" and cancels with the mark stored by
				// otherPay.
				showFails("04");
				Log.e(TAG, "sdk txwyPayCancelled start");
				PassportHelper.model(CometOptions.appActivity).m_otherpay_delegete
						.txwyPayCancelled(model().m_mark);
				Log.e(TAG, "sdk txwyPayCancelled end");
				return;
			}

			Log.e(TAG, "Query inventory was successful.");
			
			// The inventory is kept because submit looks up the purchased SKU's details in it.
			model().m_Inventory = inventory;

			// An owned, unconsumed purchase is delivered before starting a new one
			Purchase ownedPurchase = null;
			// The first owned SKU that has a purchase is delivered instead of the new order, and
			// the method returns. For example, with owned list [a] and requested SKU b, a is
			// submitted and no flow for b starts on this call.
			List<String> SkuList = inventory.getAllOwnedSkus();
			for (int i = 0; i < SkuList.size(); i++) {
				String sku = SkuList.get(i);
				ownedPurchase = inventory.getPurchase(sku);
				if (ownedPurchase != null) {
					// consume purchase
					Log.d(TAG, "We have " + sku + ". Consuming it.");
					
					NotifyWnd.show(CometOptions.appActivity.getString(model().getIdentifier("ERROR_PAY_RETRY", "string")));
					model().submit(ownedPurchase);
					return;
				}
				
			}

			Log.e(TAG, "Initial inventory query finished.");
		
			// Start the purchase flow for the requested SKU.
			model().getOrder(inventory.getSkuDetails(model().m_sku));
		}
	};
	
	/**
	 * The flow runs on a new thread with the saved activity and m_sku. The request code is the
	 * appid parsed as an int, so a non-numeric appid throws NumberFormatException. The same
	 * request code must reach handleActivityResult.
	 */
	private void getOrder(SkuDetails sku) {
		
		final Context ctx = CometOptions.appActivity;
		Log.e("m_sku", m_sku);
		new Thread() {
			@Override
			public void run() {
				Log.e("m_sku", "fk");
				m_OIabHelper.launchPurchaseFlow(m_octx,
						m_sku, Integer.parseInt(PassportHelper.model(ctx).m_appid),
						mOPurchaseFinishedListener, "");
			}
		}.start();
	}

	/**
	 * The worker thread only posts to the UI thread. There txwyDidPay is called with quantity 1,
	 * and a Track payment is sent only when getParty returns non-null. Consumption starts only
	 * after the payment has been reported. m_Inventory must hold details for the purchased SKU.
	 */
	private void submit(final Purchase purchase) {

		new Thread() {
			@Override
			public void run() {
				m_octx.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "sdk txwyDidPay start");
						SkuDetails d = model().m_Inventory.getSkuDetails(purchase.getSku());
						
						PassportHelper.model(m_octx).m_otherpay_delegete.txwyDidPay(d.getSku(),
								d.getAmount(), d.getCur(), 1, m_mark);
						String[] party= CometPassport.getParty(PassportHelper.model(m_octx).m_appid);
						if(party!=null){
							Track.payment(d.getSku(),
									d.getAmount(), d.getCur(), 1);
						}
						
						Log.e(TAG, "sdk txwyDidPay end");
						
						m_OIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
				});
				
			}
		}.start();
	}

	
	/**
	 * A failed consume shows code "03" and calls txwyPayCancelled, even though submit has already
	 * reported txwyDidPay for this purchase.
	 */
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.e(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			if (!result.isSuccess()) {
				Log.d(TAG, "Error while consuming: " + result);
				showFails("03");
				Log.e(TAG, "sdk txwyPayCancelled start");
				PassportHelper.model(CometOptions.appActivity)
						.m_otherpay_delegete
						.txwyPayCancelled(model().m_mark);
				Log.e(TAG, "sdk txwyPayCancelled end");
			}

			Log.d(TAG, "End consumption flow.");
		}
	};

	/**
	 * Resolves a resource id by name in the package of the saved activity. Android returns 0 when
	 * no match exists, and init must have set m_octx first.
	 */
	public int getIdentifier(String name, String defType) {
		return m_octx.getApplicationContext()
				.getResources()
				.getIdentifier(name, defType, m_octx.getPackageName());
	}
	
	/**
	 * The toast is posted to the UI thread, so callback threads can use this method. The code is
	 * formatted into the ERROR_PAY_FAILED string with CometOptions.lang; for example, "02" fills
	 * that string's placeholder.
	 */
	public static void showFails(final String code) {
		m_octx.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			
				String msg = CometOptions.appActivity.getString(model().getIdentifier("ERROR_PAY_FAILED", "string"));
				
				NotifyWnd.show(String.format(CometOptions.lang,
						 msg, code));
				InventoryActivity.lastClick=0;
			}
		});		
	}

}
