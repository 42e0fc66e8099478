package com.soldevel.passport.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.MyPlatform;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import server.PassportServer;

/**
 * What the app's tests share: the server stand-in (reached through the proxy settings), a new start of
 * AppActivity before each test, and a user's taps and typing on the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static PassportServer server;
	protected AppActivity app;
	protected ActivityController<AppActivity> game;
	protected static int lua = 0;
	/** The app's replaced PassportHelpers: in the app the singleton lives as long as the process, so its finalize() never runs mid-test. */
	private static final List<Object> replaced = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new PassportServer();
		server.addApp("YOUR_APP_ID", "YOUR_APP_KEY");
		server.start();
		// Only plain-http URLs go through these proxy settings, so every http request the app
		// makes reaches the local PassportServer. https requests do not.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** A new start of the app: the SDK's statics go, the saved preferences stay. */
	@Before
	public void start() throws Exception {
		// Nulling the private mHelper makes the next PassportHelper.model build a new helper from
		// the saved preferences, as a new process would.
		Field helper = PassportHelper.class.getDeclaredField("mHelper");
		helper.setAccessible(true);
		replaced.add(helper.get(null));
		helper.set(null, null);
		// These click throttles and activity references are statics that would otherwise carry
		// over from the previous test.
		SplashActivity.lastClick = GuestNoticeActivity.lastClick = GuestBindActivity.lastClick = 0;
		CometOptions.mainActivity = CometOptions.regActivity = CometOptions.splashActivity = null;
		CometOptions.GuestNoticeActivity = CometOptions.GuestBindActivity = null;
		// setup() runs the whole start, so AppActivity.onCreate and MyPlatform.init have run once
		// it returns.
		game = Robolectric.buildActivity(AppActivity.class).setup();
		app = game.get();
	}

	/** PlatformLogin; the sign-in form (MainActivity) the SDK opens. */
	protected ActivityController<MainActivity> signInScreen() {
		// Each call takes a new Lua id, so older answers in the log never match this call.
		MyPlatform.PlatformLogin(++lua);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Nothing to sign in with: the splash screen is up; its account button goes back to the form. */
	protected static MainActivity splashToForm(ActivityController<MainActivity> main) {
		Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
		// The form is paused and stopped while the splash covers it. It is restarted only after
		// the splash's result is delivered, as on a device.
		main.pause().stop();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		tap(splash, "btnTxwyLogin");
		assertTrue(splash.isFinishing());
		shadowOf(main.get()).receiveResult(intent, Activity.RESULT_OK, new Intent());
		return main.restart().start().resume().get();
	}

	protected String[] signUp(String name, String password) {
		MainActivity form = splashToForm(signInScreen());
		type(form, "editUsername", name);
		type(form, "editPassword", password);
		tap(form, "signUpBtn");
		String answer = luaAnswer(lua);
		// A signed-up answer reads "success|uid|sid"; the split gives those three fields.
		assertTrue(answer, answer.startsWith("success|"));
		return answer.split("\\|");
	}

	protected static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent[] intent = new Intent[1];
		// Polls, because the next screen may be started from work that finishes after the tap.
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), intent[0].getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent[0]).setup().get();
	}

	/** The answer Lua function id got through the engine's bridge. */
	protected static String luaAnswer(int id) {
		String prefix = "callLuaFunctionWithString " + id + " ";
		String[] found = new String[1];
		// Answers reach Lua only as log lines of the bridge tag. The text after the id is the
		// answer, and it may be empty (sign-out answers "").
		waitFor(() -> ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").stream().filter(l -> l.msg.startsWith(prefix))
				.map(l -> found[0] = l.msg.substring(prefix.length())).findFirst().isPresent());
		return found[0];
	}

	protected static void waitFor(Supplier<Boolean> done) {
		// 400 rounds of 25 ms sleep, plus a run of the main looper each time, give about ten
		// seconds before the test fails.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.get()) return;
			try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		fail("timed out");
	}

	/** A user's tap, long after the last one (the screens ignore taps within a few seconds). */
	protected static void tap(Activity screen, String view) {
		// Every throttle is cleared so that no tap falls within the ignored interval.
		// MainActivity's throttle is per instance, the others are static.
		SplashActivity.lastClick = GuestNoticeActivity.lastClick = GuestBindActivity.lastClick = RegActivity.lastClick = 0;
		InventoryActivity.lastClick = 0;
		if (screen instanceof MainActivity) ((MainActivity) screen).lastClick = 0;
		// performClick returns false when the view has no click listener. The view name is the
		// failure message.
		assertTrue(view, screen.findViewById(id(view, "id")).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity screen, String view, String text) {
		((EditText) screen.findViewById(id(view, "id"))).setText(text);
	}

	protected static String text(Activity screen, String view) {
		return ((EditText) screen.findViewById(id(view, "id"))).getText().toString();
	}

	protected static int id(String name, String type) {
		// Names are resolved in the app's package; an unknown name gives id 0, and the lookup then
		// finds no view.
		return CometOptions.appActivity.getResources().getIdentifier(name, type, "com.soldevel.andgw.asian.ttgj");
	}
}
