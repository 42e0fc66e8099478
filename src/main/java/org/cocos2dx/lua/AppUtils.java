/*
 * Static helpers that the Lua side calls for facts about the app and the device: version name,
 * network class, a remote file's size, clipboard text, opening a URL, and a JSON object of device
 * identifiers. Each helper gets its context through AppActivity.getContext(). LogPay and Share
 * have empty bodies.
 */
package org.cocos2dx.lua;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AppUtils {
	/**
	 * Cache written on the UI thread by getClipText's runnable and returned by the next call.
	 */
	static String clipText = "";

	public static String getAppVersionName() {
		String versionName = "";
		try { 
			PackageManager pm = AppActivity.getContext().getPackageManager(); 
			PackageInfo pi = pm.getPackageInfo(AppActivity.getContext().getPackageName(), 0); 
			versionName = pi.versionName; 
			// A null or empty version name becomes ""; a lookup failure is logged and also yields
			// "".
			if (versionName == null || versionName.length() <= 0) { 
				versionName = "";
			} 
        } catch (Exception e) { 
			Log.e("VersionInfo", "Exception", e); 
        } 
		return versionName;
	}

	public static int getNetState() {
		return AppUpdate.isConn(AppActivity.getContext());
	}

	/**
	 * Returns the server's Content-Length: -1 when the server sends none, and 0 when the URL or
	 * connection throws.
	 */
	public static int getRemoteFileSize(final String urlString) {
		int size = 0;
		try { 
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			size = connection.getContentLength(); 
			connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return size;
	}

	// 剪贴板在UI线程读取，返回的是上一次读取到的内容
	public static String getClipText() {
		AppActivity app = (AppActivity)AppActivity.getContext();
        app.runOnUiThread(new Runnable() {  
            @Override
            public void run() {
            	ClipboardManager cm = (ClipboardManager)AppActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);    
                ClipData clip = cm.getPrimaryClip();    
                // An empty clipboard, or a first item without text, leaves clipText unchanged.
                if (clip != null) {   
                    ClipData.Item item = clip.getItemAt(0);
                    if (item != null && item.getText() != null) {
                    	clipText = item.getText().toString();    
                    } 
        			return;
                }  
            }  
        });
		return clipText;
	}

	public static void openUrl(String url ) {
		Intent i = new Intent(Intent.ACTION_VIEW);  
		i.setData(Uri.parse(url));  
		// Hands the URL to whichever activity handles ACTION_VIEW for it.
		AppActivity.getContext().startActivity(i);  
	}

	public static void LogPay(int money,int ug,int source) {
	}

	public static void Share(String title ,String content ) {
	}

	public static String getDeviceInfo(Context context) {
	    try{
	      JSONObject json = new JSONObject();
	      
	      TelephonyManager tm = (TelephonyManager) context
	          .getSystemService(Context.TELEPHONY_SERVICE);
	        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        String device_id = tm.getDeviceId();
	        String mac = wifi.getConnectionInfo().getMacAddress();
	     	  json.put("mac", mac);
	     	  
	        // device_id falls back to the Wi-Fi MAC address, then to Settings.Secure.ANDROID_ID,
	        // each time only when the earlier value is empty.
	        if (TextUtils.isEmpty(device_id)) {
	          device_id = mac;
	        }
	        if (TextUtils.isEmpty(device_id)) {
	          device_id = Settings.Secure.getString(context.getContentResolver(),
	              Settings.Secure.ANDROID_ID);
	        }
	        
	        json.put("device_id", device_id);

	      // Any exception on the way gives null instead of a partly filled JSON string.
	      return json.toString();
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	        
	    return null;
	    }
}
