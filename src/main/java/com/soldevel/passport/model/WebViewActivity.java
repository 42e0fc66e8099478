package com.soldevel.passport.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class WebViewActivity extends Activity {
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the layout and view ids are
		// looked up by name rather than through R.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(getIdentifier("activity_txwy_passport_web", "layout"));
	
		Intent intent =  this.getIntent();
		Bundle bundle = intent.getExtras();
		WebView webView = (WebView)findView("webView", "id");
		webView.getSettings().setJavaScriptEnabled(true); 
		webView.getSettings().setAppCacheEnabled(true); 
		// Set before showWait so the loading message is read through this activity; the callbacks
		// below also use it as their context.
		CometOptions.appActivity = this;
		NotifyWnd.showWait(CometOptions.appActivity.getString(getIdentifier("MSG_LOADING", "string")));
		webView.setWebViewClient(new WebViewClient(){ 
		
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url){  
		        final Uri uri = Uri.parse(url);
		        // Matches api_third_signin anywhere in the path, case-insensitively; the sid query
		        // parameter goes to signWithSid after finish is requested.
		        if (uri.getPath() != null && uri.getPath().toLowerCase(Locale.CHINESE).indexOf("api_third_signin") != -1)
		        {
		        	Intent intent = new Intent();
		        	setResult(Activity.RESULT_OK,intent);
		        	finish();
		        	CometPassport.model().signWithSid(uri.getQueryParameter("sid"),CometOptions.appActivity);
		        }
		        else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_payment_callback") == 0)
		        {
		        	Intent intent = new Intent();
		        	setResult(Activity.RESULT_OK,intent);
		        	finish();
		        	Context ctx = CometOptions.appActivity;
		        	Log.e("WebView","sdk txwyDidPay start");
		        	// The pay delegate stored on the model receives empty strings and zeros rather
		        	// than order data.
		        	PassportHelper.model(ctx).m_pay_delegete.txwyDidPay("",0,"",0);
		        	Log.e("WebView","sdk txwyDidPay end");
		        }
		        else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_question_callback") == 0)
		        {
		        	Intent intent = new Intent();
		        	setResult(Activity.RESULT_OK,intent);
		        	finish();
		        }
		        else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_googleplay_payment") == 0)
		        {
		        	// Starts InventoryActivity for result with request code 1 from
		        	// CometOptions.appActivity, passing the server id and mark last stored on the
		        	// model, then closes this page.
		        	Intent intent =new Intent(CometOptions.appActivity, InventoryActivity.class);
		        	intent.putExtra("svrId", PassportHelper.model(CometOptions.appActivity).m_serverId);
		        	intent.putExtra("mark", PassportHelper.model(CometOptions.appActivity).m_mark);
					CometOptions.appActivity.startActivityForResult(intent, 1);
					finish();
		        }
		        else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("comet://sdk_webview_close") == 0)
		        {
		        	finish();
		        }
		        else if (uri.toString().toLowerCase(Locale.CHINESE).indexOf("sdk_target_outside") >= 0)
		        {     	
		        	CometPassport.startBrower(CometOptions.appActivity, uri);
		        }
		        else
		        {
					view.loadUrl(url);
		        }
		        return true;  
		    }  
		    
		    @Override
		    //webview开始载入网页时的状态
		    public void onPageStarted(WebView view, String url, Bitmap favicon) 
		    {
		        super.onPageStarted(view, url, favicon);
		        Log.e("notice", "show"); 		      
		    }
		    
		    @Override
		    //webview加载结束时的状态
		    public void onPageFinished(WebView webView, String url) 
		    {
		        super.onPageFinished(webView, url);
		        NotifyWnd.hideWait();
		    }


		});  
	
		// bundle is null when the starting intent has no extras, and this line then throws
		// NullPointerException.
		webView.loadUrl(bundle.getString("url"));
		
	}
	
	private int getIdentifier(String name, String defType) {
	    return getApplicationContext().getResources().getIdentifier(
	    		name,
	    		defType, getPackageName());
	}
	private View findView(final String name, final String defType){
		return findViewById(getIdentifier(name, defType));
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // Hides the wait indicator on rotation or other configuration changes.
        super.onConfigurationChanged(newConfig);
        Log.e("notice", "hide"); 
        NotifyWnd.hideWait();
    }
    
    /**
     * Has the signature an XML onClick handler needs; when the starting intent carries pay set to
     * true, CometPassport is told the payment was cancelled before closing.
     */
    public void onCloseClick(View sender)
    {
    	Intent intent = this.getIntent();
        boolean pay = intent.getExtras().getBoolean("pay",false);
        if (pay){
        	Log.e("close","sdk txwyPayCancelled start");
        	CometPassport.model().payCancelled();
        	Log.e("close","sdk txwyPayCancelled end");
        	
        }
        Log.e("hit","close");
    	finish();
    }
}
