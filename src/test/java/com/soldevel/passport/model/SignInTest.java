/*
 * Runs the sign-in screens the way a player would, on top of AppTest's helpers. Each PlatformLogin
 * uses a fresh lua id, and luaAnswer reads back what the bridge sent for it, which is
 * "success|uid|sid" on sign-in. Tests that restart call start() to drop the SDK's statics while
 * saved preferences remain, so a restart can show a prefilled form or sign in on its own. The uid
 * and sid the app reports are checked against the server's records.
 */
package com.soldevel.passport.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.soldevel.passport.sdk.SDKTxwyPassport;

import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.MyPlatform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The sign-in screens, run from AppActivity and MyPlatform.PlatformLogin as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {

	@Test
	public void registerNewName() {
		// signUp returns the Lua answer split on "|", as success, uid and sid, and each is checked
		// against the server.
		String[] got = signUp("ann", "pw1");
		assertEquals(server.uidOf("ann").toString(), got[1]);
		assertEquals(server.sidOf(server.uidOf("ann")), got[2]);
	}

	/** On a dense screen the forms size their text in pixels, as they size their boxes. */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void formTextOnADenseScreenKeepsToTheDesign() {
		MainActivity form = splashToForm(signInScreen());
		int width = form.getResources().getDisplayMetrics().widthPixels;
		// The expected size is width * 18 / 720 pixels in integer arithmetic: a 1080-pixel-wide
		// screen gives 27.
		assertEquals(width * 18 / 720, ((EditText) form.findViewById(id("editUsername", "id"))).getTextSize(), 0);
		tap(form, "signUpBtn");
		// Here, with the fields empty, signUpBtn opens RegActivity, whose field follows the same
		// rule.
		RegActivity reg = next(form, RegActivity.class);
		assertEquals(width * 18 / 720, ((EditText) reg.findViewById(id("RegeditUsername", "id"))).getTextSize(), 0);
	}

	@Test
	public void closedGameLeavesTheSignedInAccountToTheNextStart() throws Exception {
		String uid = signUp("gus", "pw8")[1];
		// Destroying the activity runs PassportHelper.finalize through onDestroy; start() then
		// drops the SDK's statics but keeps the preferences.
		game.pause().stop().destroy();
		start();
		assertEquals(uid, String.valueOf(SDKTxwyPassport.getPassportInfo(app).uid));
	}

	@Test
	public void signOutThenSignInAgainAndTheDropDownOffersTheName() {
		String uid = signUp("bob", "pw2")[1];
		MyPlatform.PlatformLogout(++lua);
		// Logout answers Lua with an empty string.
		assertEquals("", luaAnswer(lua));
		MainActivity form = splashToForm(signInScreen());
		assertEquals("bob", text(form, "editUsername"));
		type(form, "editPassword", "pw2");
		tap(form, "signBtn");
		// A form sign-in answers "success|uid|sid" with the uid from registration.
		assertEquals("success|" + uid + "|" + server.sidOf(Integer.parseInt(uid)), luaAnswer(lua));

		MyPlatform.PlatformLogout(++lua);
		form = splashToForm(signInScreen());
		// The dropdown's first entry is the saved name, and picking it fills the emptied field.
		type(form, "editUsername", "");
		tap(form, "bt_dropdown");
		PopupWindow drop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView names = (ListView) drop.getContentView().findViewById(id("listview", "id"));
		assertEquals("bob", names.getAdapter().getItem(0));
		names.performItemClick(null, 0, 0);
		assertEquals("bob", text(form, "editUsername"));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		signUp("cat", "pw3");
		MyPlatform.PlatformLogout(++lua);
		MainActivity form = splashToForm(signInScreen());
		type(form, "editPassword", "nope");
		tap(form, "signBtn");
		// The server's message is the toast text as it stands; waitFor covers the round trip.
		waitFor(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void emptyFieldsShowTheirPrompts() {
		MainActivity form = splashToForm(signInScreen());
		tap(form, "signBtn");
		// Both prompts come without waiting, one field at a time: the username prompt first, then
		// the password prompt once a name is typed.
		assertEquals(form.getString(id("MSG_INPUT_USERNAME", "string")), ShadowToast.getTextOfLatestToast());
		type(form, "editUsername", "dan");
		tap(form, "signBtn");
		assertEquals(form.getString(id("MSG_INPUT_PASSWORD", "string")), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void guestPassesTheNoticeAndBindingKeepsTheUid() {
		MainActivity form = splashToForm(signInScreen());
		tap(form, "btnGuestLogin");
		GuestNoticeActivity notice = next(form, GuestNoticeActivity.class);
		// The guest is signed in with a uid before binding; binding keeps that uid for the new
		// name and clears isGuest.
		int uid = SDKTxwyPassport.getPassportInfo(app).uid;
		assertTrue(SDKTxwyPassport.getPassportInfo(app).isGuest);
		tap(notice, "btnBind");
		GuestBindActivity bind = next(notice, GuestBindActivity.class);
		type(bind, "RegeditUsername", "eve");
		type(bind, "RegeditPassword", "pw5");
		tap(bind, "RegsignUpBtn");
		assertEquals("success|" + uid + "|" + server.sidOf(uid), luaAnswer(lua));
		assertEquals(Integer.valueOf(uid), server.uidOf("eve"));
		assertFalse(SDKTxwyPassport.getPassportInfo(app).isGuest);
	}

	@Test
	public void newStartWithASavedGuestSignsInByItself() throws Exception {
		MainActivity form = splashToForm(signInScreen());
		tap(form, "btnGuestLogin");
		tap(next(form, GuestNoticeActivity.class), "btnLater");
		String first = luaAnswer(lua);
		start();
		signInScreen();
		String again = luaAnswer(lua);
		assertEquals(first.split("\\|")[1], again.split("\\|")[1]);
		// Same uid but a different answer, so the sid after it changed with the new sign-in.
		assertNotEquals(first, again);
	}

	@Test
	public void newStartWithASavedAccountShowsTheSplashThenTheFilledForm() throws Exception {
		signUp("fay", "pw7");
		start();
		MainActivity form = splashToForm(signInScreen());
		assertEquals("fay", text(form, "editUsername"));
		// A saved name and password still bring up the splash, then the form filled with both.
		assertEquals("pw7", text(form, "editPassword"));
	}
	@Test
	public void sinaSignsInOnTheWebPage() throws Exception {
		MainActivity form = splashToForm(signInScreen());
		tap(form, "btnSinaLogin");
		WebView view = (WebView) next(form, WebViewActivity.class).findViewById(id("webView", "id"));
		Uri page = Uri.parse(shadowOf(view).getLastLoadedUrl());
		assertEquals("sina", page.getQueryParameter("type"));
		// the user signs in on the page; it sends the browser on to .../api_third_signin?sid=...
		HttpURLConnection done = (HttpURLConnection) new URL("http://" + page.getHost() + "/api/third_signin/done?type=sina&id=weibo-1").openConnection();
		done.setInstanceFollowRedirects(false);
		// The done URL redirects; its Location, handed to the WebViewClient, completes the
		// sign-in.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, done.getHeaderField("Location"));
		assertTrue(luaAnswer(lua).startsWith("success|"));
	}

	@Test
	public void tenTapsOnTheSplashLineOpenTheSignedAppCheckPage() throws Exception {
		Intent intent = shadowOf(signInScreen().get()).getNextStartedActivity();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		// The counter is static, so it is zeroed before the taps are counted.
		SplashActivity.splashLineClick = 0;
		for (int i = 0; i < 9; i++) {
			tap(splash, "SplashLine");
			assertNull(shadowOf(splash).getNextStartedActivity());
		}
		// The tenth tap opens a page whose url extra carries the SDK version, the MAC and the
		// device id; the server answers "sign ok" to that signed URL.
		tap(splash, "SplashLine");
		Uri page = Uri.parse(shadowOf(splash).getNextStartedActivity().getStringExtra("url"));
		assertEquals("/internal/appcheck", page.getPath());
		assertEquals(CometPassport.SDK_Ver, page.getQueryParameter("sdkver"));
		// no IMEI here: the device id falls back to the MAC
		assertEquals("02:00:00:00:00:00", page.getQueryParameter("mac"));
		assertEquals(page.getQueryParameter("mac"), page.getQueryParameter("device_id"));
		HttpURLConnection check = (HttpURLConnection) new URL(page.toString()).openConnection();
		assertTrue(new String(check.getInputStream().readAllBytes(), "UTF-8").contains("sign ok"));
	}

	@Test
	public void newStartWithASavedDeviceAccountSignsInByItself() throws Exception {
		// Signs in with the device straight from the form; after a restart, signInScreen alone
		// gives the same uid.
		CometPassport.model().signWithDevice(splashToForm(signInScreen()));
		String first = luaAnswer(lua);
		start();
		signInScreen();
		assertEquals(first.split("\\|")[1], luaAnswer(lua).split("\\|")[1]);
	}
}
