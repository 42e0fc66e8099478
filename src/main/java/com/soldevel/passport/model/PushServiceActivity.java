/*
 * Turns a push broadcast's extras into a system notification, then finishes without showing any
 * UI. The title, content and ticker extras are first stored on PassportHelper's shared fields, and
 * the activity registers itself as PassportHelper.PushIncoming. The notification is built from
 * those fields. Tapping it starts the app's launch intent.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by TxwyBroadcastReceiver for a push broadcast: posts the pushed notification, which
 * brings the game back when tapped, and closes.
 */
public class PushServiceActivity extends Activity {
	// PushNotification's local notification uses id 1
	private static final int NOTIFY_ID = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PassportHelper.PushIncoming = this;
		PassportHelper helper = PassportHelper.model(this);
		helper.m_notification_title = getIntent().getStringExtra("title");
		helper.m_notification_content = getIntent().getStringExtra("content");
		helper.m_notification_floatcontent = getIntent().getStringExtra("ticker");

		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// Posted under the fixed NOTIFY_ID, so a newer push replaces an older one still shown
		// instead of adding another.
		PendingIntent content = PendingIntent.getActivity(this, 0, launch, 0);
		Notification notification = new Notification.Builder(this)
				.setContentIntent(content)
				.setSmallIcon(getResources().getIdentifier("icon", "drawable", getPackageName()))
				.setTicker(helper.m_notification_floatcontent)
				.setContentTitle(helper.m_notification_title)
				.setContentText(helper.m_notification_content)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFY_ID, notification);
		// Finished inside onCreate, so the activity never stays on screen.
		finish();
	}
}
