/*
 * Schedules and clears one local reminder by starting or stopping PushService with an explicit
 * intent. showLocalNotification puts the delay, notification id, title, ticker, content and a
 * cancelable flag into extras under the P_ keys. cancelLocalNotification stops the service and
 * removes any shown notification with the same id.
 */
package org.cocos2dx.lua;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public class PushNotification {
	public static final String LOCAL_NOTIFY_INTENT_ACTION = "org.cocos2dx.lua.PushService";
	public static final String P_OFFSET = "offset";
	public static final String P_NOTIFYID = "nid";
	public static final String P_TITLE = "title";
	public static final String P_TICKER = "ticker";
	public static final String P_CONTENT = "content";
	public static final String P_CANCELABLE = "cancel";
	private static final int sOffset = 86400;
	private static final String sTicker = "装备堆满背包啦!";
	private static final String sTitle = "天天挂机";
	private static final String sContent = "主人，背包装备满啦，快来看看呀!";
	private static final int sNotifyId = 1;
	
	public static void showLocalNotification() {
		Intent intent = notifyIntent();
		intent.putExtra(P_OFFSET, sOffset);
		intent.putExtra(P_NOTIFYID, sNotifyId);
		intent.putExtra(P_TITLE, sTitle);
		intent.putExtra(P_TICKER, sTicker);
		intent.putExtra(P_CONTENT, sContent);
		intent.putExtra(P_CANCELABLE, true);
		AppActivity.getContext().startService(intent);
	}
	
	public static void cancelLocalNotification() {
		Context context = AppActivity.getContext();
		context.stopService(notifyIntent());
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(sNotifyId);
	}

	/**
	 * The explicit class makes start and stop reach the same service; the action string on its own
	 * does not choose it.
	 */
	private static Intent notifyIntent() {
		return new Intent(LOCAL_NOTIFY_INTENT_ACTION).setClass(AppActivity.getContext(), PushService.class);
	}
}
