/*
 * Wraps Google Play's in-app billing service for one app. startSetup binds the service and reports
 * whether billing is supported. After that, queryInventory (blocking, or on a worker thread
 * through queryInventoryAsync), launchPurchaseFlow and consumeAsync read the bound service from
 * m_service and report it as not connected when it is null. A purchase spans two calls:
 * launchPurchaseFlow saves the request code and listener, and handleActivityResult, to which the
 * host activity forwards its results, claims the matching result once, verifies its signature and
 * parses it. dispose unbinds and clears the shared state.
 */
package com.soldevel.passport.model.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3, item type "inapp"): binds it, queries
 * owned purchases and product details, starts the buy screen, checks each purchase's signature against
 * the app's base64 RSA public key and consumes purchases. Listeners are called on the main thread, except
 * the failures reported straight from the calling thread.
 */
public class IabHelper {
	static final String TAG = "IabHelper";

	// Google Play's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// IabHelper's own codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Every service call asks for API version 3 and the inapp item type, so subscriptions are
	 * never queried.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	Context m_ctx;
	String m_pubkey;
	boolean m_debug = false;
	IInAppBillingService m_service;
	ServiceConnection m_conn;
	int m_requestCode;
	OnIabPurchaseFinishedListener m_purchaseListener;
	/**
	 * Bound to the main looper; the async query and consume post their listener calls through it
	 * so that the listeners run on the main thread.
	 */
	Handler m_handler = new Handler(Looper.getMainLooper());

	/**
	 * Keeps the application context, not the caller's, for binding, unbinding and package name
	 * lookups.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		m_ctx = ctx.getApplicationContext();
		m_pubkey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		m_debug = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// Checks first that some service in the Play Store package answers the bind intent. When
		// none does, nothing is bound and the listener is called at once on the calling thread
		// with BILLING_UNAVAILABLE.
		List<ResolveInfo> services = m_ctx.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		// Setup finishes only inside onServiceConnected. The listener gets OK only after
		// isBillingSupported returns 0 for inapp; any other code is passed on unchanged.
		m_conn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				m_service = IInAppBillingService.Stub.asInterface(service);
				if (m_service == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				try {
					int response = m_service.isBillingSupported(API_VERSION, m_ctx.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			// With m_service cleared, later calls report the service as not connected until
			// onServiceConnected sets it again.
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				m_service = null;
			}
		};
		// When bindService returns false, no connection will arrive, so m_conn is dropped and
		// dispose won't unbind it.
		if (!m_ctx.bindService(intent, m_conn, Context.BIND_AUTO_CREATE)) {
			m_conn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds only when a connection was made. Clearing the listener means a later buy result is
	 * no longer claimed by handleActivityResult.
	 */
	public void dispose() {
		logDebug("Disposing.");
		if (m_conn != null)
			m_ctx.unbindService(m_conn);
		m_conn = null;
		m_service = null;
		m_purchaseListener = null;
	}

	/**
	 * Blocking: the owned purchases whose signature checks out, and (if asked) the details of those and
	 * of moreSkus.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		// Copied into a local, so the whole query uses one service reference even if
		// onServiceDisconnected nulls the field in the meantime.
		IInAppBillingService service = m_service;
		if (service == null)
			throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service not connected."));
		String pkg = m_ctx.getPackageName();
		Inventory inv = new Inventory();
		try {
			String token = null;
			// Owned purchases arrive in pages. The first call passes a null token, and each reply
			// may carry INAPP_CONTINUATION_TOKEN, which is sent back to fetch the next page. The
			// loop ends when the token is null or empty.
			do {
				Bundle owned = service.getPurchases(API_VERSION, pkg, ITEM_TYPE_INAPP, token);
				int response = getResponseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK)
					throw new IabException(new IabResult(response, "Error refreshing inventory (querying owned items)."));
				ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Data and signatures are paired by index, so lists of different sizes fail the
				// whole query.
				if (dataList == null || signatureList == null || dataList.size() != signatureList.size())
					throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Bad response from getPurchases."));
				for (int i = 0; i < dataList.size(); i++) {
					String data = dataList.get(i);
					String signature = signatureList.get(i);
					// A purchase that fails the signature check is only logged and left out, and
					// the query still succeeds. Purchases are keyed by sku, so a later one with
					// the same sku replaces an earlier one.
					if (verifyPurchase(m_pubkey, data, signature)) {
						Purchase p = new Purchase(data, signature);
						inv.m_purchaseMap.put(p.getSku(), p);
					} else {
						Log.e(TAG, "Purchase signature verification FAILED, purchase left out: " + data);
					}
				}
				token = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(token));

			if (querySkuDetails) {
				// Details are asked for the owned skus plus moreSkus, each only once: owned {a}
				// with moreSkus [a, b] gives [a, b]. With no skus at all, the details call is
				// skipped.
				ArrayList<String> skus = new ArrayList<String>(inv.m_purchaseMap.keySet());
				if (moreSkus != null) {
					for (String sku : moreSkus) {
						if (!skus.contains(sku))
							skus.add(sku);
					}
				}
				if (skus.size() > 0) {
					Bundle query = new Bundle();
					query.putStringArrayList("ITEM_ID_LIST", skus);
					Bundle details = service.getSkuDetails(API_VERSION, pkg, ITEM_TYPE_INAPP, query);
					int response = getResponseCode(details);
					if (response != BILLING_RESPONSE_RESULT_OK)
						throw new IabException(new IabResult(response, "Error refreshing inventory (querying prices of items)."));
					ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
					if (list == null)
						throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Bad response from getSkuDetails."));
					// Each DETAILS_LIST entry is parsed into SkuDetails and stored by sku; one
					// malformed entry fails the whole query as a JSON error.
					for (String json : list) {
						SkuDetails d = new SkuDetails(json);
						logDebug("Got sku details: " + d);
						inv.m_skuMap.put(d.getSku(), d);
					}
				}
			}
		} catch (RemoteException e) {
			// Service and JSON failures are turned into IabException with IabHelper's own codes,
			// so callers catch a single type.
			throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory."));
		} catch (JSONException e) {
			throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory."));
		}
		return inv;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		(new Thread() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(querySkuDetails, moreSkus);
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult r = result;
				final Inventory i = inv;
				m_handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(r, i);
					}
				});
			}
		}).start();
	}

	/**
	 * Asks the service for the buy screen of sku and starts it for result with requestCode; the result
	 * comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(final Activity act, String sku, final int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		// Failures before the buy screen opens call the listener at once, on the calling thread.
		IInAppBillingService service = m_service;
		if (service == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service not connected."), null);
			return;
		}
		final PendingIntent pendingIntent;
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buy = service.getBuyIntent(API_VERSION, act.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buy);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			pendingIntent = buy.getParcelable("BUY_INTENT");
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
			return;
		}
		// getParcelable gives null when BUY_INTENT is missing from an OK reply; that case is
		// reported as a bad response.
		if (pendingIntent == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent from the service"), null);
			return;
		}
		// Saved only once a buy intent exists. handleActivityResult then claims results for this
		// request code and listener alone. A second launch before the first result arrives
		// overwrites both.
		m_requestCode = requestCode;
		m_purchaseListener = listener;
		// The buy screen starts on the activity's UI thread. When sending fails, the saved
		// listener is cleared so no later result is claimed, and SEND_INTENT_FAILED is reported.
		act.runOnUiThread(new Runnable() {
			public void run() {
				try {
					logDebug("Launching buy intent, request code: " + requestCode);
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					m_purchaseListener = null;
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
				}
			}
		});
	}

	/**
	 * The buy screen's result: true when it belongs to the running purchase flow (whose listener is then
	 * called), false otherwise.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result is claimed only when its request code matches and a flow is pending. The
		// listener is cleared before any callback, so each flow finishes once even if a result
		// arrives twice.
		if (requestCode != m_requestCode || m_purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = m_purchaseListener;
		m_purchaseListener = null;

		// Cancel is checked before data, so a cancel with null data is reported as USER_CANCELLED,
		// not as a bad response.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB activity result."), null);
			return true;
		}
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
			return true;
		}
		// Null extras give BAD_RESPONSE. A missing RESPONSE_CODE counts as OK, so a RESULT_OK
		// reply without one goes on to the signature check.
		int response = getResponseCode(data.getExtras());
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// When the signature check fails, the listener gets only the failure code and no purchase.
		if (!verifyPurchase(m_pubkey, purchaseData, signature)) {
			Log.e(TAG, "Purchase signature verification FAILED: " + purchaseData);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
			return true;
		}
		Purchase purchase;
		try {
			purchase = new Purchase(purchaseData, signature);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		logDebug("Purchase signature successfully verified.");
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		(new Thread() {
			public void run() {
				IabResult result;
				// Not connected is reported through the listener, not thrown. The consume call
				// needs the purchase token, and the result is posted to the main thread with the
				// same purchase.
				IInAppBillingService service = m_service;
				if (service == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected.");
				} else {
					try {
						int response = service.consumePurchase(API_VERSION, m_ctx.getPackageName(), purchase.getToken());
						if (response == BILLING_RESPONSE_RESULT_OK)
							result = new IabResult(response, "Successful consume of sku " + purchase.getSku());
						else
							result = new IabResult(response, "Error consuming sku " + purchase.getSku());
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
					}
				}
				final IabResult r = result;
				m_handler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, r);
					}
				});
			}
		}).start();
	}

	// The service leaves RESPONSE_CODE out when it is OK, and gives it as an Integer or a Long
	static int getResponseCode(Bundle b) {
		// A null bundle gives BAD_RESPONSE, and so does a value that is neither Integer nor Long.
		// A Long is cast to int, so 5L gives 5.
		if (b == null)
			return IABHELPER_BAD_RESPONSE;
		Object o = b.get("RESPONSE_CODE");
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Integer)
			return ((Integer) o).intValue();
		if (o instanceof Long)
			return (int) ((Long) o).longValue();
		return IABHELPER_BAD_RESPONSE;
	}

	// SHA1withRSA signature of signedData, checked against the base64 X.509 RSA public key
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// A missing key, data or signature counts as a failure, so without a key every purchase is
		// rejected.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing key, data or signature.");
			return false;
		}
		try {
			// The key is base64 of X.509-encoded bytes. The signature is base64 and is checked
			// over the UTF-8 bytes of the exact JSON string. Any decoding or key error returns
			// false instead of throwing.
			byte[] key = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}

	/**
	 * Writes only after enableDebugLogging(true); errors go to Log.e regardless.
	 */
	void logDebug(String msg) {
		if (m_debug)
			Log.d(TAG, msg);
	}
}
