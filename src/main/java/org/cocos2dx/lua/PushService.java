package org.cocos2dx.lua;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Started service: each start shows one delayed local notification built from its intent's
 * extras; the service stops itself once the latest start has shown its notification.
 */
public class PushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
	
	private volatile boolean mShowNotify;
	
	@Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
	    Log.w("push_service", "started！");
	    
        // Each start keeps its own extras. The intent is redelivered when the process is killed
        // before the service stops, so it is never null here.
        Bundle b = intent.getExtras();
        final int notifyId = b.getInt("nid");
        final String title = b.getString("title");
        final String content = b.getString("content");
        final int offsetTs = b.getInt("offset");
        final String ticker = b.getString("ticker");
        final boolean cancelable = b.getBoolean("cancel");
        
        // Reset on every start so a later start can still show its notification after an earlier
        // onDestroy cleared the flag.
        this.mShowNotify = true;
        
        new Thread(new Runnable() {  
            public void run() {  
            	try  
                {
            		// Wait for the requested offset (in seconds) before showing the notification
            		Thread.sleep(offsetTs * 1000);
            		// Cleared by onDestroy, so a service stopped during the wait shows nothing.
            		if (mShowNotify) {
            			NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            			// Removes any notification already shown with this id before posting the
            			// new one.
            			mNotificationManager.cancel(notifyId);
		            	
                        Context context = getApplicationContext();
                        String packageName = context.getApplicationInfo().packageName;

                        Intent nintent = new Intent(context, AppActivity.class);
                        PendingIntent icontent = PendingIntent.getActivity(context, 0, nintent, 0);

                        // Returns 0 when no drawable named icon exists in the app package.
                        int iconId = context.getResources().getIdentifier("icon", "drawable", packageName);

                        Notification.Builder builder = new Notification.Builder(context);
                        builder.setContentIntent(icontent)
                                .setSmallIcon(iconId)
                                .setWhen(System.currentTimeMillis())
                                .setAutoCancel(cancelable)
                                .setTicker(ticker)
                                .setContentTitle(title)
                                .setContentText(content)
                                .setDefaults(Notification.DEFAULT_ALL);

                        mNotificationManager.notify(notifyId, builder.build());
                        // Stops only after posting, and only when no later start is still
                        // waiting; stopping runs onDestroy, which clears mShowNotify.
                        PushService.this.stopSelf(startId);
            		}
            	}  
                catch(Exception e) {
                    e.printStackTrace();  
                }  
            }  
        }).start();
        
        return START_REDELIVER_INTENT;
    }
    
    @Override
    public void onDestroy() {
    	Log.w("push_service", "destory！");
    	this.mShowNotify = false;
    	super.onDestroy();
    }

}
