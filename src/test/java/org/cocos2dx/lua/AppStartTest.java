/*
 * Checks what launching AppActivity sets up: the screen stays on, TalkingData and tracking are
 * initialised, the platform's app id, the language and the Facebook app-events activation. Each
 * setup step is checked through an exact log line under its own tag, with logged().
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.soldevel.passport.model.AppTest;
import com.soldevel.passport.model.CometOptions;
import com.soldevel.passport.model.PassportHelper;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The start: AppActivity launched as the launcher would, with the server stand-in running. */
public class AppStartTest extends AppTest {

	@Test
	public void startKeepsScreenOnInitialisesTalkingDataAndThePlatform() {
		int flags = app.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The TalkingData init line carries both the app id and the platform string.
		assertTrue(logged("TalkingDataGA", "init " + TalkingData.APP_ID + " " + AppActivity.getAnrdoidPlatform()));
		// The platform model still holds the placeholder app id.
		assertEquals("YOUR_APP_ID", PassportHelper.model(app).m_appid);
		assertEquals(Locale.TRADITIONAL_CHINESE, CometOptions.lang);
		assertTrue(logged("Track", "start 0 YOUR_PARTY_KEY"));
		assertTrue(logged("AppEventsLogger", "activateApp " + PassportHelper.model(app).m_fackbook_app_id));
	}

	/**
	 * Matches one exact message under one tag only.
	 */
	static boolean logged(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(msg));
	}
}
