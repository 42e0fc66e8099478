/*
 * Reports an app launch and fetches ad-wall credentials by posting to servers on background
 * threads. The returned id and key are stored on the PassportHelper model for the given activity.
 * Two private helpers shrink a WebView ad to fit a frame width and swap a view into a layout on
 * the UI thread. `active` and `connectinfo` return at once when CometOptions.enableAdvertise is
 * false. `model()` hands out one shared instance held in a static field.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Advertise extends Activity {
	private static Advertise m_obj = null;
	public final static String TAG = "Tapjoy Advertise";
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static Advertise model(){
		if(m_obj != null)
			return m_obj;
		m_obj = new Advertise();
		return m_obj;
	}
	/**
	 * 應用程式已啟動
	 */
	public static void active(final String m_appid){
		if(!CometOptions.enableAdvertise) return;
		// The post runs on a new thread, so the caller is never blocked on network I/O.
		new Thread(){
            @Override
			public void run(){
                JSONObject params = new JSONObject();
				try {
					params.put("app", m_appid);
					params.put("mac", DeviceHelper.getMac());
					// Only "app" and "mac" carry values; "openudid" and "idfa" are sent as empty
					// strings.
					params.put("openudid", "");
					params.put("idfa", "");
					String url = "https://mobile-ad.ts.alpha.example/api/user_create?android";
					// The JSON is serialized, URL-encoded as UTF-8 and sent as the single form
					// field "request". For example, {"app":"7"} becomes
					// request=%7B%22app%22%3A%227%22%7D.
					String data = String.format(Locale.CHINESE, "request=%s", 
							URLEncoder.encode(params.toString(), "UTF-8"));
					HttpHelper.post(url, data);
				} catch (JSONException e) {
				} catch (UnsupportedEncodingException e) {
				}				
			}
		}.start();
	}
	public static void connectinfo(final Activity ctx, final String appId){
		if(!CometOptions.enableAdvertise) return;
	}
	public static void onOffersClick(){		
	}
	public static String [] getTapjoy(String appid){
		return null;
	}
	public static void tapjoyOnStart(Activity ctx){
		String m_appid = PassportHelper.model(ctx).m_appid;
		String [] tapjoy = getTapjoy(m_appid);
		// A non-empty array must hold at least two entries, because index 1 is read below.
		if(tapjoy == null || tapjoy.length == 0) return;
		Hashtable <String, Object>extraParams = new Hashtable<String, Object>();
        Log.e("adwall", tapjoy[0]);
        Log.e("adwall", tapjoy[1]);
	}
	public static void tapjoyOnCreate(final Activity ctx){
		// The fetch is skipped only when both the id and the key are already set; if either one is
		// empty, it runs.
		if(!PassportHelper.model(ctx).m_tapjoy_appid.isEmpty() && 
		   !PassportHelper.model(ctx).m_tapjoy_appkey.isEmpty())
			return;
		final String appver = CometPassport.getVersion(ctx);
		final int buildnumber = CometPassport.getVersionCode(ctx);
		final String m_appid = PassportHelper.model(ctx).m_appid;
		// No request is made without a version name and a nonzero version code.
		if(appver.isEmpty() || buildnumber == 0) return;
		
		new Thread(){
            @Override
			public void run(){
				// The values are inserted without URL encoding, for example
				// appid=7&appver=1.2&buildnumber=15.
				String data = String.format(Locale.CHINESE, 
						"appid=%s&appver=%s&buildnumber=%s", m_appid, appver, buildnumber+"");
				// The host follows the current language through CometOptions.getHost, and the URL
				// uses plain http.
				String url = String.format(Locale.CHINESE, "http://%s/api/adwall", CometOptions.getHost());
				Log.e("adwall", url);
				Log.e("adwall", data);
				JSONObject json = HttpHelper.post(url, data);
				try {
					// Both keys must be present. If either is missing, nothing is stored, and the
					// log line below is also skipped because the return leaves run().
					if(!json.has("id") || !json.has("key")) return;
					PassportHelper.model(ctx).m_tapjoy_appid = json.get("id").toString();
					PassportHelper.model(ctx).m_tapjoy_appkey = json.get("key").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Log.e("m_tapjoy_appid", PassportHelper.model(ctx).m_tapjoy_appid);
		        Hashtable <String, String>extraParams = new Hashtable<String, String>();
			}
		}.start();		
	}
	public void getTapjoyPoints(){
	}
	public void spendTapjoyPoints(int pointTotal, String orderId) {
	}
	private static void onConnectSuccess(){
		Log.e(TAG, "Tapjoy connect ok.");
	}
	private static void onConnectFail(){
		Log.e(TAG , "Tapjoy connect call failed.");	
	}
	public static String getViewName(int which){
		return "";
	}
	/**
	 * Resizes the ad only when its layout width exceeds frameSize. A width of MATCH_PARENT (-1) is
	 * never larger, so that view is returned unchanged. Above that width, the view must be a
	 * WebView and must already have layout params.
	 */
	private static View scaleDisplayAd(View adView, int frameSize) {
	    int originalAdWidth = adView.getLayoutParams().width;
	    int originalAdHeight = adView.getLayoutParams().height;

	    // Only resize if the webview we are trying to fit is larger
	    if (originalAdWidth > frameSize) {
	            Double scaleDownFactor = (new Double(frameSize)/new Double(originalAdWidth));
	            // For a 640x100 ad in a 320 frame, the factor is 0.5 and the initial scale is 50
	            // percent. A ratio of 0.333 truncates to 33.
	            int scaleDownPercent = (new Double(scaleDownFactor*100)).intValue();
	            ((WebView)adView).getSettings().setSupportZoom(true);
	            ((WebView)adView).setPadding(0,0,0,0);
	            ((WebView)adView).setVerticalScrollBarEnabled(false);
	            ((WebView)adView).setHorizontalScrollBarEnabled(false);
	            ((WebView)adView).setInitialScale(scaleDownPercent);
	            // The height keeps the aspect ratio in integer math: 320*100/640 = 50, which gives
	            // 320x50.
	            ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(frameSize, frameSize*originalAdHeight/originalAdWidth);
	            adView.setLayoutParams(layout);
	    }
	    return adView;
	}	
	private static void updateDisplayAdInUI(final Activity ctx , final View view, final LinearLayout layout){
		// Views may only be changed on the UI thread, so the swap is posted there from any calling
		// thread.
		ctx.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Log.e("ok", "ok");
				// The layout is cleared first, so it ends up holding just this one view.
				layout.removeAllViews();
                layout.addView(view);
                Log.e("ok", "ok2");
			}
		});
	}
}
