/*
 * Tests the game shell's calls from the script: the update dialog and the APK download, the
 * utility calls, POST requests, the analytics events, the server id for the Google Play page and
 * the push notification service. A loopback HTTP server, started once for the class, serves the
 * update file, a slow answer held by a latch, and an echo of the POST body. The script's calls are
 * made on the GL thread, as the game makes them. The tests then wait until the dialog, the toast,
 * the Lua answer or the notification appears, and check that a slow server blocks neither the GL
 * thread nor the UI thread.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.soldevel.passport.model.AppTest;
import com.soldevel.passport.model.InventoryActivity;
import com.soldevel.passport.model.WebViewActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The game shell's calls from the game's script: update, utils, post, analytics, notification. */
public class GameShellTest extends AppTest {
	/**
	 * 3000 bytes, which the dialog shows as 3000/1024 = 2.9296875, rounded to "2.93KB".
	 */
	static final byte[] APK = new byte[3000];
	static HttpServer web;
	static String url;
	/** Holds /slow's answer until counted down. */
	static CountDownLatch slow;

	/** The caller's own server: /guaji.apk serves the update, /echo answers a POST with its body. */
	@BeforeClass
	public static void startWebServer() throws Exception {
		// Filled with 7s so a finished download is told apart from the empty file one test writes
		// first.
		Arrays.fill(APK, (byte) 7);
		// Port 0 lets the system pick a free port; the real port is read back into `url` after
		// start.
		web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/guaji.apk", ex -> {
			ex.sendResponseHeaders(200, APK.length);
			ex.getResponseBody().write(APK);
			ex.close();
		});
		web.createContext("/slow", ex -> {
			// The wait is capped at 10 seconds, so a test that never counts down still ends. The
			// interrupt is rethrown as an IOException, which the handler may throw.
			try { slow.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new IOException(e); }
			ex.sendResponseHeaders(200, APK.length);
			ex.getResponseBody().write(APK);
			ex.close();
		});
		web.createContext("/echo", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		web.start();
		// The base address all requests in this class build on.
		url = "http://" + web.getAddress().getAddress().getHostAddress() + ":" + web.getAddress().getPort();
	}

	@AfterClass
	public static void stopWebServer() {
		web.stop(0);
	}

	/** The script calls AppUpdate.callUpdate from the GL thread; the dialog shows on the UI thread. */
	AlertDialog updateDialog(int force, int luaFunc) {
		return updateDialog(url + "/guaji.apk", force, luaFunc);
	}

	AlertDialog updateDialog(String apkUrl, int force, int luaFunc) {
		// Run on the GL thread as the script calls it; the dialog appears later on the UI thread,
		// so the latest dialog is polled for.
		app.runOnGLThread(() -> AppUpdate.callUpdate(apkUrl, force, luaFunc));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	<T> T onGLThread(Callable<T> call) throws Exception {
		// Returns the call's result from the GL thread. The 5-second limit fails the test if that
		// thread is blocked.
		FutureTask<T> task = new FutureTask<>(call);
		app.runOnGLThread(task);
		return task.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void updateDialogShowsSizeAndNetworkAndCancelAnswersLua() {
		// Not forced (0); Lua function 81 receives the answer.
		AlertDialog dialog = updateDialog(0, 81);
		assertEquals("新版本大小2.93KB,当前为2G/3G网络，建议在wifi网络下更新!", shadowOf(dialog).getMessage().toString());
		// The positive button is the cancel here: it answers Lua with an empty string and leaves
		// the app running.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("", luaAnswer(81));
		assertFalse(app.isFinishing());
	}

	@Test
	public void cancellingAForcedUpdateFinishesTheApp() {
		// For a forced update the same cancel finishes the app.
		updateDialog(1, 82).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued UI work so the finish has taken effect before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isFinishing());
		// No Lua bridge log: the script is not answered in this case.
		assertTrue(ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").isEmpty());
	}

	@Test
	public void confirmDownloadsTheApkAndStartsItsInstall() throws Exception {
		File apk = new File(app.getFilesDir(), "guaji.apk");
		// An empty, owner-only file stands in place first, so the test sees the download replace
		// its content and widen its permissions.
		Files.write(apk.toPath(), new byte[0]);
		Files.setPosixFilePermissions(apk.toPath(), PosixFilePermissions.fromString("rw-------"));
		// The negative button is the confirm: it downloads the file, starts the install and
		// finishes the app.
		updateDialog(0, 83).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(app::isFinishing);
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		// the installer may read it; only the app may write it
		waitFor(() -> !permissions(apk).equals("rw-------"));
		assertEquals("rw-r--r--", permissions(apk));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void downloadBrokenByLosingTheNetworkShowsTheToast() {
		AlertDialog dialog = updateDialog(0, 84);
		// With no active network the download fails, with the toast, no install start and the app
		// still running.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> "下载失败，请检查网络重新下载".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(app.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void slowUpdateServerBlocksNeitherTheScreenNorTheGame() throws Exception {
		slow = new CountDownLatch(1);
		// The dialog needs the file's size first, and /slow holds that answer until the latch is
		// counted down.
		app.runOnGLThread(() -> AppUpdate.callUpdate(url + "/slow", 0, 86));
		long start = System.nanoTime();
		// A GL-thread task that still finishes shows that callUpdate did not hold the GL thread
		// while it waited.
		onGLThread(() -> true);
		shadowOf(Looper.getMainLooper()).idle();
		// Both threads answered within 3 seconds, while the server holds its answer for up to 10.
		assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(3));
		// No dialog yet, because the size is not yet known.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		slow.countDown();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("新版本大小2.93KB"));
	}

	@Test
	public void downloadThatCannotConnectClosesItsProgress() throws Exception {
		// Opens a socket and closes it at once to get a port nobody is listening on, so the
		// download cannot connect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		updateDialog("http://127.0.0.1:" + closed.getLocalPort() + "/guaji.apk", 0, 87).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The progress bar shows after the confirm, then must close once the connection fails.
		assertTrue(AppUpdate.pBar.isShowing());
		waitFor(() -> !AppUpdate.pBar.isShowing());
		assertFalse(app.isFinishing());
	}

	@Test
	public void appUtilsAnswerTheScript() throws Exception {
		assertEquals("1.0", AppUtils.getAppVersionName());
		assertEquals(2, AppUtils.getNetState());
		assertEquals(APK.length, AppUtils.getRemoteFileSize(url + "/guaji.apk"));
		app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("code", "GIFT-88"));
		// The result of this first call is not checked; the main looper runs before a second call,
		// which must return the clip.
		onGLThread(AppUtils::getClipText);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GIFT-88", onGLThread(AppUtils::getClipText));
		AppUtils.openUrl(url + "/notice");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(url + "/notice"), view.getData());
		// Both the "mac" and the "device_id" field hold 02:00:00:00:00:00, the fixed value Android
		// gives apps in place of the hardware address.
		assertEquals("{\"mac\":\"02:00:00:00:00:00\",\"device_id\":\"02:00:00:00:00:00\"}", AppUtils.getDeviceInfo(app));
	}

	@Test
	public void doPostAnswersLuaWithTheResponseBody() {
		HttpRequest.doPost(url + "/echo", "uid=1001&server=s7", 85);
		// The echo sends the body back, so the Lua answer equals what was posted.
		assertEquals("uid=1001&server=s7", luaAnswer(85));
		HttpRequest.doPost(url + "/echo", "note=a=b&empty=", 88);
		// The value "a=b" is sent as "a%3Db", so its "=" cannot split the pair; the empty value
		// stays as "empty=".
		assertEquals("note=a%3Db&empty=", luaAnswer(88));
	}

	/** A slow server holds no frame of the game; a failed post still answers the script, with nothing. */
	@Test
	public void doPostWaitsOffTheGLThreadAndAnswersAFailureEmpty() throws Exception {
		slow = new CountDownLatch(1);
		HttpRequest.doPost(url + "/slow", "", 89);
		// The GL thread still runs tasks while the post waits on /slow.
		assertTrue(onGLThread(() -> true));
		slow.countDown();
		// Once released, the answer is the 3000-byte body.
		assertEquals(APK.length, luaAnswer(89).length());
		// No handler serves /missing, so the post fails; Lua still gets an empty answer, and
		// function 90 is released.
		HttpRequest.doPost(url + "/missing", "uid=1001", 90);
		assertEquals("", luaAnswer(90));
		assertTrue(ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge").stream().anyMatch(l -> l.msg.equals("releaseLuaFunction 90")));
	}

	@Test
	public void talkingDataEventsReachTheAnalytics() {
		TalkingData.setAccount("1001");
		TalkingData.setGameServer("s7");
		TalkingData.setLevel(12);
		// Amounts are logged as floats: 30 becomes "30.0 CNY" and 300 becomes "300.0".
		TalkingData.doChargeRequest("o1", "ttgj_60", 30, 300, "gp");
		TalkingData.onChargeSuccess("o1");
		TalkingData.onReward(50, "login");
		TalkingData.onPurchase("sword", 1, 20);
		TalkingData.onUse("sword", 1);
		TalkingData.onMissionBegin("m1");
		TalkingData.onMissionComplete("m1");
		TalkingData.onMissionFailed("m2", "dead");
		// containsAll, so the order of the lines and any other TalkingData lines do not matter.
		assertTrue(ShadowLog.getLogsForTag("TalkingDataGA").stream().map(l -> l.msg).collect(Collectors.toList())
				.containsAll(Arrays.asList("setAccount 1001", "setGameServer 1001 s7", "setLevel 1001 12",
						"onChargeRequest o1 ttgj_60 30.0 CNY 300.0 gp", "onChargeSuccess o1", "onReward 50.0 login",
						"onPurchase sword 1 20.0", "onUse sword 1", "onBegin m1", "onCompleted m1", "onFailed m2 dead")));
	}

	@Test
	public void submittedServerIdReachesTheProductListOfAPagesGooglePlayLink() {
		// The server id is submitted first, so the page opened next can pass it on.
		MyPlatform.PlatformSubmitUinfo("s7");
		MyPlatform.PlatformReportBug("s1", "bo", "1");
		WebViewActivity page = next(app, WebViewActivity.class);
		WebView web = page.findViewById(id("webView", "id"));
		// The page's Google Play link opens InventoryActivity, which must receive the submitted
		// server id.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "comet://sdk_googleplay_payment");
		assertEquals("s7", next(page, InventoryActivity.class).getIntent().getStringExtra("svrId"));
	}

	@Test
	public void pauseSchedulesTheNotificationAndResumeCancelsIt() {
		ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
		ShadowApplication services = shadowOf(RuntimeEnvironment.getApplication());
		while (services.getNextStoppedService() != null);
		game.pause();
		Intent start = services.getNextStartedService();
		assertEquals(PushService.class.getName(), start.getComponent().getClassName());
		// 86400 seconds: the notification is set to wait one day.
		assertEquals(86400, start.getIntExtra(PushNotification.P_OFFSET, 0));
		assertEquals(1, start.getIntExtra(PushNotification.P_NOTIFYID, 0));
		assertTrue(start.getBooleanExtra(PushNotification.P_CANCELABLE, false));

		// PushService run with those extras, the day's wait cut to none.
		Robolectric.buildService(PushService.class, start.putExtra(PushNotification.P_OFFSET, 0)).create()
				.startCommand(0, 1);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		waitFor(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("天天挂机", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("主人，背包装备满啦，快来看看呀!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("装备堆满背包啦!", n.tickerText.toString());

		game.resume();
		// Resume stops the push service, and the posted notification is gone.
		assertEquals(PushService.class.getName(), services.getNextStoppedService().getComponent().getClassName());
		assertEquals(0, shadowOf(nm).size());
	}

	/** Two starts waiting at once each post their own notification; a killed process gets its intent again. */
	@Test
	public void twoWaitingStartsEachPostTheirOwnNotification() {
		PushService push = Robolectric.setupService(PushService.class);
		// START_REDELIVER_INTENT: a process that is killed gets the same intent again.
		assertEquals(Service.START_REDELIVER_INTENT, push.onStartCommand(notice(1, "Pack full"), 0, 1));
		push.onStartCommand(notice(2, "Energy full"), 0, 2);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		waitFor(() -> shadowOf(nm).size() == 2);
		assertEquals("Pack full", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Energy full", shadowOf(nm).getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	Intent notice(int id, String title) {
		// A one-second offset, so both starts are waiting at the same time before they post.
		return new Intent(app, PushService.class).putExtra(PushNotification.P_NOTIFYID, id)
				.putExtra(PushNotification.P_TITLE, title).putExtra(PushNotification.P_OFFSET, 1);
	}

	static String permissions(File f) {
		try {
			// For example "rw-r--r--"; the IOException becomes an AssertionError so the call can
			// be used inside waitFor's lambda.
			return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
