/*
 * Drives the pay routes end to end, with MyPlatform, SDKTxwyPassport and SDKTxwyPassportEx calls
 * against the shared PassportServer and, after billing(), a billing service bound through
 * Robolectric's shadows. The Game delegate appends each callback to got, and the billing service
 * appends "sku payload" to bought for each buy intent. purchase() builds the finished purchase
 * from the newest bought entry, so it needs a buy screen first. Most Google Play tests call
 * billing(), then game(), then signIn() before paying.
 */
package com.soldevel.passport.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.webkit.WebView;
import android.widget.*;

import com.android.vending.billing.IInAppBillingService;
import com.soldevel.passport.model.billing.*;
import com.soldevel.passport.sdk.*;

import java.net.*;
import java.util.*;

import org.cocos2dx.lua.MyPlatform;
import org.json.JSONObject;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

/** The pay routes, run from AppActivity and MyPlatform.PlatformPay as a user would. */
public class PayTest extends AppTest {
	/** A numeric app id, as real ones are (Google Play's request code). */
	static final String APP = "150214", KEY = "KEY150214";
	/**
	 * JUnit makes a new instance per test, so both lists start empty in each test; callbacks can
	 * land after the call returns, hence the waits on got.size().
	 */
	final List<String> got = new Vector<>(), bought = new Vector<>();

	@BeforeClass
	public static void numericApp() { server.addApp(APP, KEY); }

	/**
	 * AppTest.start resets neither of these last-tap times, and tap() resets only
	 * InventoryActivity's, so both are cleared before every test.
	 */
	@Before
	public void throttles() { SDKTxwyPassport.lastClick = InventoryActivity.lastClick = 0; }

	/**
	 * The server is static and shared by the whole class, so settings or receipt acceptance from
	 * one test would otherwise reach the next.
	 */
	@After
	public void plainServer() {
		server.setAppSettings(Map.of());
		server.acceptReceipts(false);
	}

	@Test
	public void noBillingServiceShowsTheFailureAndLuaGetsNothing() {
		// No billing() here, so no billing service resolves: the toast is the pay-failed message
		// with "01" formatted in, and Lua gets no answer.
		MyPlatform.PlatformPay("o1", 50, 10, ++lua, "s1");
		assertEquals(String.format(CometOptions.lang, string("ERROR_PAY_FAILED"), "01"), ShadowToast.getTextOfLatestToast());
		assertFalse(logged("Cocos2dxLuaJavaBridge", "callLuaFunctionWithString " + lua + " "));
	}

	@Test
	public void webPayCallbackGivesLuaSuccess() throws Exception {
		// With game(2, 0), PlatformPay opens the web pay page, as the next line expects.
		game(2, 0);
		signIn();
		MyPlatform.PlatformPay("o2", 50, 10, ++lua, "s1");
		WebViewActivity web = next(app, WebViewActivity.class);
		WebView view = web.findViewById(id("webView", "id"));
		String page = new String(http(shadowOf(view).getLastLoadedUrl()).getInputStream().readAllBytes());
		String callback = http(page.replaceFirst("(?s).*href=\"(/pay/confirm[^\"]*)\".*", "http://" + CometOptions.getPayHost() + "$1")).getHeaderField("Location");
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, callback);
		assertEquals("success", luaAnswer(lua));
	}

	@Test
	public void closingThePayPageCancels() {
		SDKTxwyPassport.pay(app, "s1", 100, 4.99, "m", 10, new Game());
		WebViewActivity web = next(app, WebViewActivity.class);
		tap(web, "btnClose");
		assertEquals("[cancelled]", got.toString());
	}

	@Test
	public void payPagesGooglePlayLinkListsTheAppsProductsAndBuysOne() {
		billing();
		// Only this test gives the server a products list; waiting on m_products makes sure the
		// settings reached PassportHelper before buy() runs.
		server.setAppSettings(Map.of("third_pay", 0, "products", "ttgj_100,ttgj_300"));
		SDKTxwyPassport.setAppInfo(app, APP, KEY, "ttgj_asian_txwy");
		waitFor(() -> "ttgj_100,ttgj_300".equals(PassportHelper.model(app).m_products));
		signIn();
		SDKTxwyPassport.buy(app, "s9", "m9", 10, new Game());
		WebViewActivity web = next(app, WebViewActivity.class);
		WebView view = web.findViewById(id("webView", "id"));
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "comet://sdk_googleplay_payment");
		InventoryActivity list = next(web, InventoryActivity.class);
		assertEquals("s9", list.getIntent().getStringExtra("svrId"));
		buyTheSecondOfTwoRows(list, "ttgj_300");
	}

	@Test
	public void payOptionsOfferBothRoutes() {
		// With third_pay 1 and third_pay_level 5, PlatformPay asks first: positive is Google Play,
		// negative the web page.
		game(1, 5);
		MyPlatform.PlatformPay("o3", 50, 10, ++lua, "s1");
		AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string("MSG_PAY_OPTIONS"), shadowOf(options).getTitle());
		assertEquals(string("MSG_PAY_GOOGLE"), options.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals(string("MSG_PAY_THIRD"), options.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		options.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(next(app, WebViewActivity.class).getIntent().getBooleanExtra("pay", false));
	}

	@Test
	public void productListPaysTheOneChosenAndBackingOutCancels() {
		billing();
		game(0, 0);
		signIn();
		SDKTxwyPassport.payWithProducts(app, "ttgj_100,ttgj_200", "s1", "m", 10, new Game());
		InventoryActivity list = next(app, InventoryActivity.class);
		buyTheSecondOfTwoRows(list, "ttgj_200");
		// A canceled result with request code Integer.parseInt(APP), 150214, reaches the delegate
		// as a cancel.
		shadowOf(list).callOnActivityResult(Integer.parseInt(APP), Activity.RESULT_CANCELED, null);
		assertEquals("[cancelled]", got.toString());
	}

	@Test
	public void googlePlayPurchaseIsReceiptedConsumedAndLuaGetsSuccess() throws Exception {
		billing();
		game(0, 0);
		signIn();
		MyPlatform.PlatformPay("o5", 50, 10, ++lua, "s1");
		// Waits for the buy screen; its intent-sender request code must equal the numeric app id,
		// 150214.
		buyScreen(app);
		assertEquals(Integer.parseInt(APP), shadowOf(app).getLastIntentSenderRequest().requestCode);
		// Receipts are accepted only from here on; the listener is called directly with response 0
		// and a purchase built from the last buy payload.
		server.acceptReceipts(true);
		CometIabHelper.model().mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase("ttgj_100"));
		assertEquals("success", luaAnswer(lua));
		assertTrue(logged("Track", "payment ttgj_100 0.99 USD 1"));
	}

	@Test
	public void googlePayBackedOutOfReachesTheGameThroughAppActivitysResult() {
		billing();
		game(0, 0);
		signIn();
		SDKTxwyPassportEx.googlePay(app, "s1", "ttgj_100", "m", new Game());
		buyScreen(app);
		// Sent to AppActivity itself: its onActivityResult hands the result to
		// SDKTxwyPassportEx.handleActivityResult, which reports the cancel to the game.
		shadowOf(app).callOnActivityResult(Integer.parseInt(APP), Activity.RESULT_CANCELED, null);
		assertEquals("[cancelled]", got.toString());
	}

	@Test
	public void paidGooglePayAnswersTheGameAndLeavesItsActivityOpen() throws Exception {
		billing();
		game(0, 0);
		signIn();
		SDKTxwyPassportEx.googlePay(app, "s1", "ttgj_100", "m", new Game());
		buyScreen(app);
		server.acceptReceipts(true);
		CometIabHelper.model().mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase("ttgj_100"));
		waitFor(() -> got.size() > 0);
		assertEquals("[paid ttgj_100]", got.toString());
		assertFalse(app.isFinishing());
	}

	@Test
	public void googleInventoryGivesTheProductDetails() {
		billing();
		// No game() or sign-in: billing() prices every id at 990000 micros, which SkuDetails turns
		// into 0.99f, printed as "0.99" by concatenation.
		SDKTxwyPassportEx.googleInventory(app, "s1", List.of("ttgj_100"), "m", new Game());
		waitFor(() -> got.size() > 0);
		assertEquals("[ttgj_100 0.99 USD]", got.toString());
	}

	@Test
	public void googleInventoryWithWebPayOnlyAnswersNoList() {
		game(2, 0);
		// No billing service here; with web pay only, the no-argument txwyDidInventory has already
		// run when the call returns.
		SDKTxwyPassportEx.googleInventory(app, "s1", List.of("ttgj_100"), "m", new Game());
		assertEquals("[none]", got.toString());
	}

	@Test
	public void otherPayWithoutOrderPaysAndConsumes() throws Exception {
		billing();
		game(0, 0);
		SDKTxwyPassport.OtherPayWithProductID(app, "ttgj_100", "m7", new Game());
		buyScreen(app);
		OtherIabHelper.model().mOPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase("ttgj_100"));
		waitFor(() -> got.size() > 0);
		assertEquals("[paid ttgj_100 m7]", got.toString());
	}

	/** The game sets the numeric app; the server gives its settings. */
	void game(int thirdPay, int thirdPayLevel) {
		server.setAppSettings(Map.of("third_pay", thirdPay, "third_pay_level", thirdPayLevel));
		SDKTxwyPassport.setAppInfo(app, APP, KEY, "ttgj_asian_txwy");
		// setAppInfo fetches the settings asynchronously; the CometPassport line naming this
		// third_pay shows they are in force.
		waitFor(() -> logged("CometPassport", "app settings: third_pay=" + thirdPay));
	}

	/** A returning guest player: the guest saved on this device signs in by itself. */
	void signIn() {
		// With these values saved, building the MainActivity that PlatformLogin starts signs in
		// with no taps and answers Lua with success.
		CometPreferences.save("", "", "", "guest");
		MyPlatform.PlatformLogin(++lua);
		Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		assertTrue(luaAnswer(lua).startsWith("success|"));
	}

	/** The list shows two rows; the second row's pay button buys its product. */
	void buyTheSecondOfTwoRows(InventoryActivity list, String sku) {
		ListView rows = list.getListView();
		shadowOf(rows).populateItems();
		assertEquals(2, rows.getChildCount());
		assertEquals(sku, ((TextView) rows.getChildAt(1).findViewById(id("pay_get_id", "id"))).getText().toString());
		rows.getChildAt(1).findViewById(id("pay_btn_id", "id")).performClick();
		buyScreen(list);
		assertTrue(bought.get(0).startsWith(sku + " "));
	}

	/**
	 * Polls at most 400 rounds of 25 ms, about 10 s, until an intent sender was started for result
	 * on that activity.
	 */
	static void buyScreen(Activity a) { waitFor(() -> shadowOf(a).getLastIntentSenderRequest() != null); }

	static boolean logged(String tag, String start) { return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(start)); }

	String string(String name) { return app.getString(id(name, "string")); }

	/**
	 * One delegate for the three interfaces: pay, cancel and inventory callbacks append a short
	 * line to got, while txwyWillPay and txwyDidBindAdExchange record nothing.
	 */
	class Game implements SDKTxwyPassport.PayDelegete, SDKTxwyPassport.OtherPayDelegete, SDKTxwyPassportEx.InventoryDelegete {
		public void txwyWillPay(String o, Number m, String s, Number p) {}
		public void txwyDidPay(String o, Number m, String s, Number u) { got.add("paid " + o); }
		public void txwyDidPay(String sku, Number m, String cur, Number n, String mark) { got.add("paid " + sku + " " + mark); }
		public void txwyDidBindAdExchange(String o, Number a, String m, Number u) {}
		public void txwyPayCancelled() { got.add("cancelled"); }
		public void txwyPayCancelled(String mark) { got.add("cancelled " + mark); }
		public void txwyDidInventory() { got.add("none"); }
		public void txwyDidInventory(List<SkuDetails> list) { for (SkuDetails d : list) got.add(d.getSku() + " " + d.getAmount() + " " + d.getCur()); }
	}

	/** The verified purchase the billing flow hands on, for the last buy intent. */
	Purchase purchase(String sku) throws Exception {
		// Limit 2 keeps the payload whole even if it holds spaces; with nothing bought, size() - 1
		// is -1 and get throws.
		String payload = bought.get(bought.size() - 1).split(" ", 2)[1];
		return new Purchase(new JSONObject().put("productId", sku).put("purchaseToken", "t-" + sku).put("developerPayload", payload).toString(), "sig");
	}

	static HttpURLConnection http(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		return c;
	}

	/** A billing service stand-in: every product at 0.99 USD, none owned (no RESPONSE_CODE: OK). */
	void billing() {
		Application a = RuntimeEnvironment.getApplication();
		IInAppBillingService.Stub stub = new IInAppBillingService.Stub() {
			public int isBillingSupported(int v, String p, String t) { return 0; }
			// Answers every id in ITEM_ID_LIST with USD and 990000 micros; there is no title key,
			// so SkuDetails.getTitle gives an empty string.
			public Bundle getSkuDetails(int v, String p, String t, Bundle q) {
				ArrayList<String> list = new ArrayList<>();
				for (String sku : q.getStringArrayList("ITEM_ID_LIST"))
					list.add("{\"productId\":\"" + sku + "\",\"price_currency_code\":\"USD\",\"price_amount_micros\":990000}");
				Bundle b = new Bundle();
				b.putStringArrayList("DETAILS_LIST", list);
				return b;
			}
			public Bundle getBuyIntent(int v, String p, String sku, String t, String payload) {
				bought.add(sku + " " + payload);
				Bundle b = new Bundle();
				b.putParcelable("BUY_INTENT", PendingIntent.getActivity(a, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
				return b;
			}
			public Bundle getPurchases(int v, String p, String t, String token) {
				Bundle b = new Bundle();
				b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
				b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
				return b;
			}
			public int consumePurchase(int v, String p, String token) { return 0; }
		};
		// The bind intent resolves to the com.android.vending package, and binding that component
		// returns the stub above.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo ri = new ResolveInfo();
		ri.serviceInfo = new ServiceInfo();
		ri.serviceInfo.packageName = bind.getPackage();
		ri.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(bind, ri);
		shadowOf(a).setComponentNameAndServiceForBindService(ri.serviceInfo.getComponentName(), stub);
	}
}
