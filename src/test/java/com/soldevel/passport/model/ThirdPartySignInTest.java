/*
 * Tests third-party sign-in: the Facebook, Google and QQ buttons, sign-in by Facebook id, binding
 * a Facebook id and the web Facebook sign-in for one app id. The helpers build on each other.
 * login() opens the sign-in form. splash() follows the form's start of the splash screen. form()
 * comes back from the splash screen to the form. Each helper keeps the form's controller in `main`
 * and the splash intent in `splashIntent`, so the next one can pause, restart or answer it. Every
 * sign-in is checked through the Lua answer in signedIn().
 */
package com.soldevel.passport.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.WebView;

import com.facebook.FacebookStandIn;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportEx;
import com.tencent.tauth.Tencent;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;

import org.cocos2dx.lua.MyPlatform;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Facebook, Google and QQ sign-in, sign-in by Facebook id, bind Facebook. */
public class ThirdPartySignInTest extends AppTest {
	/**
	 * The sign-in form's controller, kept so splash() can pause and stop it and form() can hand it
	 * a result and bring it back.
	 */
	ActivityController<MainActivity> main;
	/**
	 * The intent the form started the splash screen with; form() answers that same request.
	 */
	Intent splashIntent;

	@Before
	public void standIns() throws Exception {
		FacebookStandIn.reset();
		Tencent.standInOpenId = null;
		// GoogleHelper keeps the picked e-mail in a static field; it is cleared through reflection
		// so an account picked in one test does not carry into the next.
		Field email = GoogleHelper.class.getDeclaredField("mEmail");
		email.setAccessible(true);
		email.set(null, null);
	}

	@Test
	public void facebookButtonSignsInAndANewStartSignsInByTheSavedId() throws Exception {
		FacebookStandIn.userId = "fb-1";
		FacebookStandIn.userName = "Ann";
		tap(splash(), "btnFBLogin");
		String uid = signedIn();
		// A new start of the app: the form opened again signs in without a tap and must give back
		// the same uid.
		start();
		login();
		assertEquals(uid, signedIn());
	}

	@Test
	public void googleButtonSignsInWithThePickedAccount() {
		SplashActivity splash = splash();
		tap(splash, "btnGoogleLogin");
		pick(splash, Activity.RESULT_OK, "ann@example.com");
		signedIn();
	}

	@Test
	public void cancelledPickerEnablesTheFormsButtonsAgain() {
		MainActivity form = form();
		tap(form, "btnGoogle");
		// The Google button stays disabled while the account picker is open.
		assertFalse(form.findViewById(id("btnGoogle", "id")).isEnabled());
		pick(form, Activity.RESULT_CANCELED, null);
		assertTrue(form.findViewById(id("btnGoogle", "id")).isEnabled());
		// Backing out of the picker re-enables both the Google and the Facebook buttons.
		assertTrue(form.findViewById(id("btnFacebook", "id")).isEnabled());
	}

	@Test
	public void noAccountPickerShowsGooglePlayNotLogin() {
		SplashActivity splash = splash();
		// With checkActivities on, Robolectric fails a start that no activity can handle, as on a
		// device with no account picker; the toast is the result.
		shadowOf(splash.getApplication()).checkActivities(true);
		tap(splash, "btnGoogleLogin");
		assertEquals(splash.getString(id("MSG_GOOGLEPLAY_NOT_LOGIN", "string")), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void qqButtonSignsInWhereTheLanguageIsChina() {
		server.addApp("1424", "KEY_1424");
		SDKTxwyPassport.setAppInfo(app, "1424", "KEY_1424", "ttgj");
		Tencent.standInOpenId = "qq-1";
		SplashActivity splash = splash();
		assertEquals(android.view.View.VISIBLE, splash.findViewById(id("btnQQLogin", "id")).getVisibility());
		tap(splash, "btnQQLogin");
		signedIn();
	}

	@Test
	public void signInByFacebookIdSameIdSameUidOtherIdOtherUid() {
		login();
		SDKTxwyPassportEx.signInWithFacebookID(app, "fb-2", "token");
		String uid = signedIn();
		// Each logout takes a new Lua function id, so the next signedIn() reads a fresh answer and
		// not an earlier one.
		MyPlatform.PlatformLogout(++lua);
		login();
		SDKTxwyPassportEx.signInWithFacebookID(app, "fb-2", "token");
		assertEquals(uid, signedIn());
		MyPlatform.PlatformLogout(++lua);
		login();
		SDKTxwyPassportEx.signInWithFacebookID(app, "fb-3", "token");
		// A different Facebook id gives a different account.
		assertNotEquals(uid, signedIn());
	}

	@Test
	public void bindFBAnswersItsDelegateAndTheIdSignsInToThatAccount() {
		FacebookStandIn.userId = "fb-4";
		tap(splash(), "btnFBLogin");
		String uid = signedIn();
		String[] openId = new String[1];
		// Binds fb-5 to the account just signed in; the delegate is answered with that id.
		SDKTxwyPassport.bindFB(app, "fb-5", "eve@example.com", id -> openId[0] = id);
		waitFor(() -> openId[0] != null);
		assertEquals("fb-5", openId[0]);
		MyPlatform.PlatformLogout(++lua);
		login();
		// Signing in by the bound id, here with an empty token, lands in the same account.
		SDKTxwyPassportEx.signInWithFacebookID(app, "fb-5", "");
		assertEquals(uid, signedIn());
	}

	@Test
	public void app143514SignsInWithFacebookOnTheWebToTheAccountOfThatId() throws Exception {
		server.addApp("143514", "KEY_143514");
		SDKTxwyPassport.setAppInfo(app, "143514", "KEY_143514", "ttgj");
		login();
		// Makes the account that belongs to fb-6 first, so the web sign-in below has a uid to
		// match.
		SDKTxwyPassportEx.signInWithFacebookID(app, "fb-6", "");
		String uid = signedIn();
		MyPlatform.PlatformLogout(++lua);
		SplashActivity splash = splash();
		tap(splash, "btnFBLogin");
		WebView view = (WebView) next(splash, WebViewActivity.class).findViewById(id("webView", "id"));
		Uri page = Uri.parse(shadowOf(view).getLastLoadedUrl());
		assertEquals("/api/third_signin", page.getPath());
		assertEquals("facebook", page.getQueryParameter("type"));
		// The user gives the page the Facebook id; it sends the browser on to .../api_third_signin?sid=...
		HttpURLConnection done = (HttpURLConnection) new URL("http://" + page.getHost() + "/api/third_signin/done?type=facebook&id=fb-6").openConnection();
		// Without this, the connection would follow the redirect and the Location header the
		// WebView client needs would be lost.
		done.setInstanceFollowRedirects(false);
		// Hands that Location to the WebView client the way the page's redirect would reach it.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, done.getHeaderField("Location"));
		assertEquals(uid, signedIn());
	}

	@Test
	public void registerWithEmptyFieldsLogsTheFacebookKeyHashOfTheAppsSignature() throws Exception {
		// Fixed signature bytes, installed as the package's signature so the expected hash can be
		// computed here.
		Signature signature = new Signature(new byte[] { 1, 2, 3, 4 });
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { signature };
		tap(form(), "signUpBtn");
		// The expected key hash is the Base64 of the SHA-1 digest of the signature bytes, and it
		// is the first message under the "Facebook Hash Key" tag.
		String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(signature.toByteArray()));
		assertEquals(hash, ShadowLog.getLogsForTag("Facebook Hash Key").get(0).msg);
	}

	/** PlatformLogin: the sign-in form (MainActivity) the SDK opens. */
	void login() {
		main = signInScreen();
	}

	/** A first sign-in: the form sends the user on to the splash screen. */
	SplashActivity splash() {
		login();
		// The form starts the splash screen for a result; its intent must name SplashActivity.
		splashIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
		// The form is paused and stopped, as it would be while the splash screen covers it.
		main.pause().stop();
		return Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
	}

	/** The splash screen's account button back to the form. */
	MainActivity form() {
		SplashActivity splash = splash();
		tap(splash, "btnTxwyLogin");
		// The splash screen's button returns RESULT_OK for the form's request, and the form is
		// restarted to the foreground.
		shadowOf(main.get()).receiveResult(splashIntent, Activity.RESULT_OK, new Intent());
		return main.restart().start().resume().get();
	}

	/** The user picks a Google account in the account picker (or backs out). */
	static void pick(Activity screen, int result, String account) {
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Only the Google account chooser is accepted as the picker.
		assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
		// The chosen name travels under KEY_ACCOUNT_NAME; it is null for a cancel.
		shadowOf(screen).receiveResult(picker, result, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
	}

	/** Lua's answer "success|uid|sid" with the server's live sid for that uid; the uid. */
	static String signedIn() {
		// The bar is escaped because split takes a regular expression; "success|1001|abc" splits
		// into three parts and gives back "1001".
		String[] got = luaAnswer(lua).split("\\|");
		assertEquals("success", got[0]);
		// The sid must be the server's current one for that uid, not just any string.
		assertEquals(server.sidOf(Integer.parseInt(got[1])), got[2]);
		return got[1];
	}
}
