/*
 * Handles alarm broadcasts tagged by a FLAG extra and decides, from lock state, foreground state
 * and model flags, whether to act now or reschedule. AdMob and Reply alarms first compare elapsed
 * seconds with timestamps held in the PassportHelper model. When the screen is unlocked, the app
 * is in the foreground and the matching model flag is false, the ad screen opens or a reply check
 * runs; otherwise the alarm is cancelled and set again through CometPassport. TxwyAd alarms open a
 * page in WebViewActivity or schedule a one-off retry, and any other flag opens
 * PushServiceActivity.
 */
package com.soldevel.passport.model;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TxwyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String flag = intent.getStringExtra("FLAG");
		// A missing extra becomes empty so the equals checks cannot throw; such broadcasts fall
		// through to the final branch.
		if (flag == null) flag = "";
		// The four state flags are read once here and shared by the branches below.
		Boolean m_background_flag = CometPassport.isApplicationBroughtToBackground(context);
		Boolean m_lock_flag = CometPassport.isScreenLocked(context);
		Boolean m_isShow_flag = PassportHelper.model(context).m_is_AdmobShow;
		Boolean m_check_flag = PassportHelper.model(context).m_reply_alert;
		Log.e("flaaaaaaaaaaaag", flag);
		if (flag.equals("AdMob")) {
			Intent m_admob_intent = new Intent();
			m_admob_intent.putExtra("FLAG", "AdMob");
			m_admob_intent.setClass(context, TxwyBroadcastReceiver.class);
			// Request code 0 with this FLAG-only intent identifies the AdMob alarm for cancel and
			// reschedule; Reply uses 2 and TxwyAd 3, so the three are kept apart.
			PendingIntent admobIntent = PendingIntent.getBroadcast(context, 0,
					m_admob_intent, 0);
			long timestamp = System.currentTimeMillis() / 1000;
			long duration = timestamp - PassportHelper.model(context).ad_timestamp;
			Log.e("timestamp", String.valueOf(timestamp));
			Log.e("ad_timestamp", String.valueOf(PassportHelper.model(context).ad_timestamp));
			Log.e("duration", String.valueOf(duration));
			// Below the interval nothing happens and the existing alarm is left alone. At or above
			// it, ad_timestamp moves to now before the decision, so a skipped slot still restarts
			// the interval.
			if (duration >= PassportHelper.model(context).ad_interval) {
				PassportHelper.model(context).ad_timestamp = timestamp;
				// The bit steps reduce to a logical AND, since x & 0 is always 0. Example:
				// unlocked gives 1, foreground gives 1 & 1 = 1, no ad showing gives 1 & 1 = 1, so
				// m_adshow is 1; any one failing test gives 0.
				int m_screen = 0;
				if (!m_lock_flag) {
					m_screen = 1;
				}
				int m_app = 0;
				if (m_background_flag) {
					m_app = m_screen & 0;
				} else {
					m_app = m_screen & 1;
				}
				int m_adshow = 0;
				if (m_isShow_flag) {
					m_adshow = m_app & 0;
				} else {
					m_adshow = m_app & 1;
				}
				if(m_adshow!=0){
					Log.e("Admob", "屏幕解锁,前台运行");
					// With adnum 0 the alarm is cancelled instead of opening the ad screen.
					if(PassportHelper.model(context).adnum==0){
						CometPassport.TxwyAlarmCancel(context, admobIntent);
					}
					else{
						// The received broadcast intent, FLAG included, is reused to start the
						// activity; NEW_TASK is needed when starting an activity from a receiver's
						// context.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setClass(context, TxwyAdviewActivity.class);
						context.startActivity(intent);
					}
				}
				else{
					// Cancelled and set again with ad_delay and ad_interval so a later broadcast
					// retries.
					CometPassport.TxwyAlarmCancel(context, admobIntent);
					CometPassport.TxwyAlarmService(context, PassportHelper.model(context).ad_delay, "AdMob",PassportHelper.model(context).ad_interval, admobIntent);
					Log.e("Admob", "屏幕未解锁,或在后台");
				}	
			}
		}
		else if(flag.equals("Reply")){
			long timestamp = System.currentTimeMillis() / 1000;
			long duration = timestamp - PassportHelper.model(context).reply_timestamp;
			Log.e("timestamp", String.valueOf(timestamp));
			Log.e("ad_timestamp", String.valueOf(PassportHelper.model(context).reply_timestamp));
			Log.e("duration", String.valueOf(duration));
			// Reply checks use a fixed 1800 seconds from reply_timestamp, which this method reads
			// but does not update.
			if (duration >= 1800) {
				Intent m_reply_intent = new Intent();
				m_reply_intent.putExtra("FLAG", "Reply");
				m_reply_intent.setClass(context, TxwyBroadcastReceiver.class);
				PendingIntent replyIntent = PendingIntent.getBroadcast(context, 2,
						m_reply_intent, 0);
				int m_screen = 0;
				if (!m_lock_flag) {
					m_screen = 1;
				}
				int m_app = 0;
				if (m_background_flag) {
					m_app = m_screen & 0;
				} else {
					m_app = m_screen & 1;
				}
				// Same AND as above, with a true m_reply_alert blocking the check in place of the
				// ad flag.
				int m_alert = 0;
				if (m_check_flag) {
					m_alert = m_app & 0;
				} else {
					m_alert = m_app & 1;
				}
				if(m_alert!=0){
					Log.e("Reply", "屏幕解锁,前台运行");						
					CometPassport.model().getReply(context);
				}
				else{
					CometPassport.TxwyAlarmCancel(context, replyIntent);
					CometPassport.TxwyAlarmService(context, PassportHelper.model(context).duration, "Reply",PassportHelper.model(context).duration, replyIntent);
					Log.e("Reply", "屏幕未解锁,或在后台");
				}	
			}
		}
		else if(flag.equals("TxwyAd")){
			int m_screen = 0;
			if (!m_lock_flag) {
				m_screen = 1;
			}
			int m_app = 0;		
			if (m_background_flag) {
				m_app = m_screen & 0;
			} else {
				m_app = m_screen & 1;
			}
			// TxwyAd ignores the model flags and needs only an unlocked screen and a foreground
			// app.
			if(m_app!=0){
				Log.e("TxwyAd", "屏幕解锁,前台运行");
				// The URL is put on the received intent as the url extra that WebViewActivity
				// loads in onCreate.
				String dstUrl = CometPassport.model().txwyWebAdUrl(context, PassportHelper.model(context).txwy_ad_url);
				intent.putExtra("url", dstUrl);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setClass(context, WebViewActivity.class);
				context.startActivity(intent);
			}
			else{
				Intent m_txwyad_intent = new Intent();
				m_txwyad_intent.putExtra("FLAG", "TxwyAd");
				m_txwyad_intent.setClass(context, TxwyBroadcastReceiver.class);
				PendingIntent txwyadIntent = PendingIntent.getBroadcast(context, 3,
						m_txwyad_intent, 0);
				// Locked or backgrounded: a retry is scheduled with txwy_ad_delay scaled by 1000
				// and mode Once, without cancelling first.
				CometPassport.TxwyAlarmService(context, PassportHelper.model(context).txwy_ad_delay*1000L, "Once",100000L, txwyadIntent);
			}
		}
		else {		
			// Any other or missing FLAG forwards the whole broadcast intent, extras included, to
			// PushServiceActivity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(context, PushServiceActivity.class);
			context.startActivity(intent);
			Log.e("receive service", "now oncreate");
		}
	}
	/**
	 * Resolves a resource id by name through CometOptions.appActivity, so that field must be set
	 * before a call; Resources.getIdentifier returns 0 when nothing matches.
	 */
	public int getIdentifier(String name, String defType) {
	    return CometOptions.appActivity.getApplicationContext().getResources().getIdentifier(
	    		name,
	    		defType, CometOptions.appActivity.getPackageName());
	}
}
