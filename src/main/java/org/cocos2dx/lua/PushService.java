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
 * Started service that shows one delayed local notification built from the starting intent's
 * extras, then stops itself.
 */
public class PushService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
	
	private int mNotifyId;
	private String mTitle;
	private String mContent;
	private int mOffsetTs;
	private String mTicker;

	private boolean cancelable;
	
	private boolean mShowNotify;
	
	@Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
	    Log.w("push_service", "started！");
	    
        // Assumes the intent carries extras; a null intent or missing bundle makes the next reads
        // throw.
        Bundle b = intent.getExtras();
        this.mNotifyId = b.getInt("nid");
        this.mTitle = b.getString("title");
        this.mContent = b.getString("content");
        this.mOffsetTs = b.getInt("offset");
        this.mTicker = b.getString("ticker");
        this.cancelable = b.getBoolean("cancel");
        
        // Reset on every start so a later start can still show its notification after an earlier
        // onDestroy cleared the flag.
        this.mShowNotify = true;
        
        new Thread(new Runnable() {  
            public void run() {  
            	try  
                {
            		// Wait for the requested offset (in seconds) before showing the notification
            		Thread.sleep(PushService.this.mOffsetTs * 1000);
            		// Cleared by onDestroy, so a service stopped during the wait shows nothing.
            		if (mShowNotify) {
            			NotificationManager mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            			// Removes any notification already shown with this id before posting the
            			// new one.
            			mNotificationManager.cancel(mNotifyId);
		            	
                        Context context = getApplicationContext();
                        String packageName = context.getApplicationInfo().packageName;

                        Intent nintent = new Intent(context, AppActivity.class);
                        PendingIntent icontent = PendingIntent.getActivity(PushService.this.getApplicationContext(), 0, nintent, 0);

                        // Returns 0 when no drawable named icon exists in the app package.
                        int iconId = context.getResources().getIdentifier("icon", "drawable", packageName);

                        Notification.Builder builder = new Notification.Builder(context);
                        builder.setContentIntent(icontent)
                                .setSmallIcon(iconId)
                                .setWhen(System.currentTimeMillis())
                                .setAutoCancel(cancelable)
                                .setTicker(mTicker)
                                .setContentTitle(mTitle)
                                .setContentText(mContent)
                                .setDefaults(Notification.DEFAULT_ALL);

                        mNotificationManager.notify(mNotifyId, builder.build());
                        // Stops only after posting, which also runs onDestroy and clears
                        // mShowNotify.
                        PushService.this.stopSelf();
            		}
            	}  
                catch(Exception e) {
                    e.printStackTrace();  
                }  
            }  
        }).start();
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
    	Log.w("push_service", "destory！");
    	this.mShowNotify = false;
    	super.onDestroy();
    }

}
