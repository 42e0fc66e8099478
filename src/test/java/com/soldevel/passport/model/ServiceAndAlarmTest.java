/*
 * Covers the customer-service web pages, the alarms that app settings schedule, and what
 * TxwyBroadcastReceiver does for each FLAG. restartWith puts new settings on the shared server and
 * restarts the app, waiting on CometPassport's "app settings:" log lines until the new values are
 * in force. send and broadcast call the receiver directly, and alarm finds a scheduled alarm by
 * the FLAG in its PendingIntent. Ad and reply screens are read from the application's started
 * activities.
 */
package com.soldevel.passport.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.android.gms.ads.InterstitialAd;
import com.soldevel.passport.sdk.SDKTxwyPassport;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.MyPlatform;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The customer-service pages, the alarms from the app settings and the broadcasts they send. */
public class ServiceAndAlarmTest extends AppTest {
	final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void bugReportOpensTheQuestionPageBuiltFromTheInput() throws Exception {
		// The page's continue parameter leads to a question page whose HTML echoes the app id, the
		// server id, the nickname and the platform name as fuid.
		MyPlatform.PlatformCenterShow("s9", "Ann Lee", "1.2");
		WebViewActivity page = next(app, WebViewActivity.class);
		String url = shadowOf((WebView) page.findViewById(id("webView", "id"))).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://") && url.startsWith(CometOptions.getUserHost()));
		try (InputStream in = new URL(Uri.parse(url).getQueryParameter("continue")).openStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(html, html.contains("t=YOUR_APP_ID, s=s9, nickname=Ann Lee"));
			assertTrue(html, html.contains("fuid=ttgj_asian_txwy"));
		}
	}

	@Test
	public void webPageLinksCloseThePageOrOpenTheBrowser() {
		// Each link() builds a new page from the same intent, so one page finishing does not hide
		// what the next URL does.
		MyPlatform.PlatformReportBug("s1", "bo", "1");
		Intent open = shadowOf(app).getNextStartedActivity();
		WebViewActivity page = link(open, "comet://sdk_question_callback");
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertTrue(link(open, "comet://sdk_webview_close").isFinishing());
		// The client takes over a mailto link but leaves the page open.
		assertFalse(link(open, "mailto:cs@beta.example").isFinishing());
		// sdk_target_outside=1 sends the unchanged URL to a browser with ACTION_VIEW.
		page = link(open, "http://cs.beta.example/help?sdk_target_outside=1");
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://cs.beta.example/help?sdk_target_outside=1"), browser.getData());
	}

	@Test
	public void appSettingsScheduleTheFirstAlarms() throws Exception {
		// settings(1, ...) yields three alarms; the Reply interval equals the duration setting,
		// 600000 ms or 10 minutes, while AdMob and TxwyAd have interval 0.
		restartWith(settings(1, "http://ad.zeta.example/show"));
		assertEquals(3, alarms().getScheduledAlarms().size());
		assertAlarm("AdMob", 0, 0L);
		assertAlarm("Reply", 2, 600000L);
		assertAlarm("TxwyAd", 3, 0L);
	}

	@Test
	public void adMobBroadcastShowsOneAdPerCountThenStops() throws Exception {
		// adnum 1 allows one ad: showing it brings adnum to 0, and the next AdMob broadcast starts
		// nothing and leaves no AdMob alarm.
		restartWith(settings(1, ""));
		Intent shown = broadcast("AdMob");
		assertEquals(TxwyAdviewActivity.class.getName(), shown.getComponent().getClassName());
		ActivityController<TxwyAdviewActivity> ad = Robolectric.buildActivity(TxwyAdviewActivity.class, shown).setup();
		waitFor(() -> PassportHelper.model(context).adnum == 0);
		InterstitialAd.closeShownAd();
		assertTrue(ad.get().isFinishing());
		ad.pause().stop().destroy();
		send("AdMob");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNull(alarm("AdMob"));
	}

	@Test
	public void replyWaitingOnTheServerShowsTheReplyDialog() throws Exception {
		// Signs up directly through CometPassport, then waits until both the server and
		// PassportHelper know the uid, because setReply needs it.
		CometPassport.model().signUp("rex", "pw", app);
		waitFor(() -> server.uidOf("rex") != null && PassportHelper.model(app).m_uid.length() > 0);
		server.setReply(PassportHelper.model(app).m_uid, "We have answered you");
		Intent shown = broadcast("Reply");
		assertEquals("Reply", shown.getStringExtra("type"));
		Activity feed = Robolectric.buildActivity(FBFeedActivity.class, shown).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("We have answered you", shadowOf(dialog).getMessage().toString());
		// m_reply_alert is true while the reply dialog is up, and false again once its positive
		// button has opened the reply page.
		assertTrue(PassportHelper.model(app).m_reply_alert);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent page = next(feed, WebViewActivity.class).getIntent();
		assertTrue(feed.isFinishing());
		assertTrue(page.getStringExtra("url"), page.getStringExtra("url").contains("/Question/?type=reply"));
		assertFalse(PassportHelper.model(app).m_reply_alert);
	}

	@Test
	public void webAdBroadcastOpensTheSignedAdPage() throws Exception {
		// adnum 0 and a web ad URL: the TxwyAd page URL is that address with uid, appid and sign
		// query values appended.
		restartWith(settings(0, "http://ad.zeta.example/show"));
		Intent page = broadcast("TxwyAd");
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url"), page.getStringExtra("url").startsWith("http://ad.zeta.example/show?uid="));
		assertTrue(page.getStringExtra("url"), page.getStringExtra("url").contains("&appid=YOUR_APP_ID&sign="));
	}

	@Test
	public void lockedScreenOrBackgroundAppReschedulesInsteadOfShowing() throws Exception {
		// Two cases where nothing is shown but the alarm stays scheduled: a locked keyguard, then
		// an unlocked one with another app's activity on top.
		restartWith(settings(0, ""));
		shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
		send("TxwyAd");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNotNull(alarm("TxwyAd"));
		shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(other));
		send("AdMob");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNotNull(alarm("AdMob"));
	}

	@Test
	public void otherBroadcastPostsThePushedNotificationThatBringsTheGameBack() throws Exception {
		// A Push broadcast starts PushServiceActivity, which posts a notification from the title,
		// content and ticker extras and finishes at once.
		new TxwyBroadcastReceiver().onReceive(context, new Intent(context, TxwyBroadcastReceiver.class).putExtra("FLAG", "Push")
				.putExtra("title", "Come back").putExtra("content", "Your pack is full").putExtra("ticker", "Pack full"));
		Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PushServiceActivity.class.getName(), push.getComponent().getClassName());
		Activity shown = Robolectric.buildActivity(PushServiceActivity.class, push).setup().get();
		assertTrue(shown.isFinishing());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your pack is full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Pack full", n.tickerText.toString());
		// Sending the notification's content intent starts AppActivity.
		n.contentIntent.send();
		assertEquals(AppActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// An intent without a FLAG extra also ends in PushServiceActivity.
		new TxwyBroadcastReceiver().onReceive(context, new Intent(context, TxwyBroadcastReceiver.class));
		assertEquals(PushServiceActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pingAnswersForTheGivenAddress() {
		// The result is logged under the ping tag after the call returns, hence waitFor.
		SDKTxwyPassport.ping(app, "127.0.0.1");
		waitFor(() -> ShadowLog.getLogsForTag("ping").stream().anyMatch(l -> l.msg.equals("127.0.0.1 reachable")));
	}

	@Test
	public void adWallIdsComeFromTheServerAtStart() throws Exception {
		// Settings with only the two ad-wall values, which reach PassportHelper's fields after the
		// restart's settings fetch.
		Map<String, Object> s = new HashMap<>();
		s.put("tapjoy_id", "tj1");
		s.put("tapjoy_key", "tk1");
		restartWith(s);
		waitFor(() -> "tk1".equals(PassportHelper.model(context).m_tapjoy_appkey));
		assertEquals("tj1", PassportHelper.model(context).m_tapjoy_appid);
	}

	/**
	 * The ad keys the app reads from its settings; adnum caps the AdMob ads, and duration becomes
	 * the Reply alarm interval.
	 */
	static Map<String, Object> settings(int adnum, String webAd) {
		Map<String, Object> s = new HashMap<>();
		s.put("is_admob", true);
		s.put("ad_unit_id", "unit-1");
		s.put("ad_interval", 0);
		s.put("ad_delay", 60000);
		s.put("adnum", adnum);
		s.put("duration", 600000);
		s.put("txwy_ad_url", webAd);
		s.put("txwy_ad_delay", 30);
		return s;
	}

	@After
	public void noSettings() {
		// The server outlives each test, so its settings are emptied again.
		server.setAppSettings(new HashMap<>());
	}

	/** A new start of the app with these app settings on the server, once they are in force. */
	void restartWith(Map<String, Object> settings) throws Exception {
		// Exactly one settings line must already exist, from the start in @Before; waiting for it
		// keeps that first fetch, made with the old settings, from being counted as the new one.
		waitFor(() -> settingsApplied() == 1);
		server.setAppSettings(settings);
		start();
		// A second line marks the new settings in force.
		waitFor(() -> settingsApplied() == 2);
	}

	static long settingsApplied() {
		return ShadowLog.getLogsForTag("CometPassport").stream().filter(l -> l.msg.startsWith("app settings:")).count();
	}

	/** The broadcast an alarm of this flag sends, received; the screen it opened. */
	Intent broadcast(String flag) {
		// The receiver starts its screens through the application, so the started activity is read
		// from the application's shadow.
		send(flag);
		Intent[] shown = new Intent[1];
		waitFor(() -> (shown[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return shown[0];
	}

	void send(String flag) {
		// Calls onReceive directly with the FLAG extra, as a fired alarm's intent would carry it.
		new TxwyBroadcastReceiver().onReceive(context, new Intent(context, TxwyBroadcastReceiver.class).putExtra("FLAG", flag));
	}

	org.robolectric.shadows.ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	ScheduledAlarm alarm(String flag) {
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
			// Returns the first scheduled alarm whose PendingIntent saved this FLAG, or null when
			// there is none.
			if (flag.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("FLAG"))) return a;
		}
		return null;
	}

	void assertAlarm(String flag, int requestCode, long interval) {
		ScheduledAlarm a = alarm(flag);
		assertEquals(requestCode, shadowOf(a.operation).getRequestCode());
		assertEquals(TxwyBroadcastReceiver.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(interval, a.interval);
	}

	WebViewActivity link(Intent open, String url) {
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
		WebView web = page.findViewById(id("webView", "id"));
		// True means the client handled the URL itself instead of letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		return page;
	}
}
