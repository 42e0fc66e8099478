package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.soldevel.passport.model.CometOptions;
import com.soldevel.passport.model.PassportHelper;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.PassportServer;

/** The start: Robolectric launches AppActivity as the launcher would, with the server stand-in running. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	static PassportServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new PassportServer();
		server.addApp("YOUR_APP_ID", "YOUR_APP_KEY");
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void startKeepsScreenOnInitialisesTalkingDataAndThePlatform() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(logged("TalkingDataGA", "init " + TalkingData.APP_ID + " " + AppActivity.getAnrdoidPlatform()));
		assertEquals("YOUR_APP_ID", PassportHelper.model(activity).m_appid);
		assertEquals(Locale.TRADITIONAL_CHINESE, CometOptions.lang);
		assertTrue(logged("Track", "start 0 YOUR_PARTY_KEY"));
	}

	static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(msg)) {
				return true;
			}
		}
		return false;
	}
}
