/*
 * Runs a full-screen login chooser that sizes its views in proportion to the screen and sends each
 * tap to a sign-in path. onCreate loads the language, inflates the layout by resource name and
 * calls resetView, which picks landView or portView by orientation; onStart then chooses which
 * login buttons are visible. Taps pass through checkLastClickTime, whose static timestamp every
 * button shares, before calling the QQ, guest, Facebook or Google helpers or finishing with
 * RESULT_OK. Results from those helpers and from the web page come back through onActivityResult.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;

public class SplashActivity extends Activity {

	/**
	 * Registers itself in the static CometOptions fields before onCreate runs, so code reading
	 * those fields finds this activity as soon as it is constructed.
	 */
	public SplashActivity() {
		super();
		CometOptions.appActivity = this;
		CometOptions.splashActivity = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The language has to be set here because onStart reads CometOptions.lang to decide which
		// login buttons to show.
		CometOptions.lang = PassportHelper.GetLang(PassportHelper.model(this).m_appid);
		
		// Android requires window features to be requested before setContentView, so this and the
		// fullscreen flag come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(getIdentifier("activity_txwy_passport_splash", "layout"));
		
		final FrameLayout layout = (FrameLayout) findView("splashLayout", "id");
		// resetView must run after setContentView because it looks up and resizes the inflated
		// views; sizes are fixed once here from the display metrics at creation time.
		resetView();
		
		// Tapping empty space on the splash hides the soft keyboard.
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
			}
		});
		
		// FacebookHelper is fed the create, start, stop, activity-result and save-state callbacks
		// of this activity.
		FacebookHelper.model().onCreate(this, savedInstanceState);
	}

	@Override
	protected void onStart() {
		// Points the shared activity field back at this splash each time it starts or resumes, so
		// it refers to the visible screen again.
		CometOptions.appActivity = this;
		super.onStart();

		// A logo id of 0 or less means no override, so the layout's own image stays.
		if (CometOptions.logoSrcId > 0) {
			ImageView logo = (ImageView) findView("imageLogo", "id");
			logo.setImageDrawable(getResources().getDrawable(CometOptions.logoSrcId));
		}
		
		// For the China locale the Facebook button is hidden but still takes its space
		// (INVISIBLE), Google is removed from the layout (GONE) and QQ is shown; any other
		// language shows Facebook and Google and hides QQ.
		if(CometOptions.lang == Locale.CHINA)
		{
			((Button)findView("btnFBLogin", "id")).setVisibility(View.INVISIBLE);
			((Button)findView("btnGoogleLogin", "id")).setVisibility(View.GONE);
			((Button)findView("btnQQLogin", "id")).setVisibility(View.VISIBLE);
		}
		else
		{
			((Button)findView("btnFBLogin", "id")).setVisibility(View.VISIBLE);
			((Button)findView("btnGoogleLogin", "id")).setVisibility(View.VISIBLE);
			((Button)findView("btnQQLogin", "id")).setVisibility(View.INVISIBLE);
		}
		// The guest button is hidden unless guestOpen accepts the app id; nothing here makes it
		// visible again.
		if(guestOpen() != true)
		{
			((Button)findView("btnTxwyGuest", "id")).setVisibility(View.INVISIBLE);
		}
		FacebookHelper.model().onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		CometOptions.appActivity = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added; returning true only allows the empty menu to be shown.
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
		FacebookHelper.model().onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Facebook button, disabled on click, is re-enabled for every result, including the
		// web page's request code 1. If FacebookHelper returns true the method stops there, so the
		// Google button stays disabled and GoogleHelper does not see that result.
		super.onActivityResult(requestCode, resultCode, data);
		((Button) findView("btnFBLogin", "id")).setEnabled(true);
		if (FacebookHelper.model().onActivityResult(this, requestCode, resultCode, data))
			return;
		((Button) findView("btnGoogleLogin", "id")).setEnabled(true);
		GoogleHelper.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FacebookHelper.model().onSaveInstanceState(outState);
	}

	private int getIdentifier(String name, String type) {
		Context context = getApplicationContext();
		// Resources are resolved by name within this package at run time; getIdentifier returns 0
		// when no resource of that name and type exists.
		return context.getResources().getIdentifier(name, type, getPackageName());
	}

	private View findView(String name, String viewType) {
		return this.findViewById(getIdentifier(name, viewType));
	}

	// The back key is swallowed so the splash cannot be dismissed without logging in
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Static, so the three-second window in checkLastClickTime covers all buttons and all
	 * instances; it holds seconds, not milliseconds.
	 */
	public static long lastClick = 0;
	/**
	 * Static tap count for onSplashLineClick; it survives across instances and has no timeout, so
	 * the ten taps need not come close together.
	 */
	public static long splashLineClick = 0;

	private void resetView()
	{
		DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        
        // Wider than tall picks the landscape layout; a square screen falls through to portView.
        if(metric.widthPixels > metric.heightPixels)
        	landView();
        else
        	portView();
	}
	
	private void landView() {
		// Every offset and size below is written for a 1008x756 screen and scaled by the real
		// width or height.
		final int default_width = 1008;
		final int default_height = 756;
		DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
		
		Button FBLogin = (Button) findView("btnFBLogin", "id");
		Button Google = (Button) findView("btnGoogleLogin", "id");
		Button TxwyLogin = (Button) findView("btnTxwyLogin", "id");
		Button TxwyGuest = (Button) findView("btnTxwyGuest", "id");
		Button QQLogin = (Button) findView("btnQQLogin", "id");
		ImageView Line = (ImageView) findView("SplashLine", "id");
		ImageView img = (ImageView) findView("imageViewBack", "id");
		img.getDrawable();
		// Both axes are scaled against a 3408x2556 background and the larger factor wins, so the
		// image covers the screen; at 1920x1080 the factors are 0.563 and 0.423, making the image
		// 1920x1440, filling the width and overflowing the height.
		float backgroud_width_per = (float) metric.widthPixels / 3408;
		float backgroud_height_per = (float) metric.heightPixels / 2556;
		
		if(backgroud_height_per > backgroud_width_per)
		{
			img.getLayoutParams().width = (int) (3408 * backgroud_height_per);
			img.getLayoutParams().height = (int) (2556 * backgroud_height_per);
		}
		else
		{
			img.getLayoutParams().width = (int) (3408 * backgroud_width_per);
			img.getLayoutParams().height = (int) (2556 * backgroud_width_per);
		}
		
		// Multiplying before dividing keeps integer truncation to one step; at 1920 wide, left =
		// 300*1920/1008 = 571.
		int left = 300 * metric.widthPixels / default_width;
		int left2 = 334 * metric.widthPixels / default_width;
		int left_line = 302 * metric.widthPixels / default_width;
		int top = 30 * metric.heightPixels / default_height;
		int balance10 = 10 * metric.heightPixels / default_height;
		// balance25 is only used in TxwyLogin's top margin, which stacks top, two button heights,
		// five small gaps, two large gaps and the line height; at 1920x1080 that is
		// 42+390+70+70+20 = 592.
		int balance25 = 25 * metric.heightPixels / default_height;
		 
		// Widths scale with screen width and heights with screen height independently, so a
		// button's proportions follow the screen's ratio rather than staying 468:137.
		FBLogin.getLayoutParams().width = 468 * metric.widthPixels / default_width;
		FBLogin.getLayoutParams().height = 137 * metric.heightPixels / default_height;
		Google.getLayoutParams().width = 468 * metric.widthPixels / default_width;
		Google.getLayoutParams().height = 137 * metric.heightPixels / default_height;
		QQLogin.getLayoutParams().width = 468 * metric.widthPixels / default_width;
		QQLogin.getLayoutParams().height = 137 * metric.heightPixels / default_height;
		TxwyLogin.getLayoutParams().width = 382 * metric.widthPixels / default_width;
		TxwyLogin.getLayoutParams().height = 65 * metric.heightPixels / default_height;
		TxwyGuest.getLayoutParams().width = 382 * metric.widthPixels / default_width;
		TxwyGuest.getLayoutParams().height = 65 * metric.heightPixels / default_height;
		Line.getLayoutParams().width = 464 * metric.widthPixels / default_width;
		Line.getLayoutParams().height = 14 * metric.heightPixels / default_height;
		
		((ViewGroup.MarginLayoutParams) FBLogin.getLayoutParams()).leftMargin = left;
		((ViewGroup.MarginLayoutParams) FBLogin.getLayoutParams()).topMargin = top;
		((ViewGroup.MarginLayoutParams) QQLogin.getLayoutParams()).leftMargin = left;
		((ViewGroup.MarginLayoutParams) QQLogin.getLayoutParams()).topMargin = top;
		((ViewGroup.MarginLayoutParams) Google.getLayoutParams()).leftMargin = left;
		((ViewGroup.MarginLayoutParams) Google.getLayoutParams()).topMargin = top + balance10;
		((ViewGroup.MarginLayoutParams) Line.getLayoutParams()).leftMargin = left_line;
		((ViewGroup.MarginLayoutParams) Line.getLayoutParams()).topMargin = top + balance10;
		((ViewGroup.MarginLayoutParams) TxwyLogin.getLayoutParams()).leftMargin = left2;
		((ViewGroup.MarginLayoutParams) TxwyLogin.getLayoutParams()).topMargin = top + FBLogin.getLayoutParams().height * 2 + balance10 * 4 + Line.getLayoutParams().height + balance25 * 2 + balance10;
		((ViewGroup.MarginLayoutParams) TxwyGuest.getLayoutParams()).leftMargin = left2;
		((ViewGroup.MarginLayoutParams) TxwyGuest.getLayoutParams()).topMargin = top + balance10;
	}

	private void portView() {
		// Portrait values are written for a 720x1184 screen.
		final int default_width = 720;
		final int default_height = 1184;
		DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
		
		Button FBLogin = (Button) findView("btnFBLogin", "id");
		Button QQLogin = (Button) findView("btnQQLogin", "id");
		Button Google = (Button) findView("btnGoogleLogin", "id");
		Button TxwyLogin = (Button) findView("btnTxwyLogin", "id");
		Button TxwyGuest = (Button) findView("btnTxwyGuest", "id");
		ImageView Line = (ImageView) findView("SplashLine", "id");
		ImageView imageLogo = (ImageView) findView("imageLogo", "id");
		
		int left = 200 * metric.widthPixels / default_width;
		int left2 = 234 * metric.widthPixels / default_width;
		int left_line = 202 * metric.widthPixels / default_width;
		int top = 5 * metric.heightPixels / default_height;
		// At 1920 high, top = 5*1920/1184 = 8 and balance10 = 16, so TxwyLogin's top margin is
		// 8+80 plus the line height of 22, giving 110.
		int balance10 = 10 * metric.heightPixels / default_height;
		
		imageLogo.getLayoutParams().width = 240 * metric.widthPixels / default_width;
		imageLogo.getLayoutParams().height = 240 * metric.heightPixels / default_height;
		
		// The 0.85 factor shrinks the buttons and the line but not the logo or margins; at
		// 1080x1920 a large button becomes 1080*550*0.85/720 = 701 by 1920*121*0.85/1184 = 166,
		// truncated once at the cast because the product is a double.
		double scale = 0.85;
		 
		FBLogin.getLayoutParams().width = (int) (metric.widthPixels * 550 * scale / default_width);
		FBLogin.getLayoutParams().height = (int) (metric.heightPixels * 121 * scale / default_height);
		QQLogin.getLayoutParams().width = (int) (metric.widthPixels * 550 * scale / default_width);
		QQLogin.getLayoutParams().height = (int) (metric.heightPixels * 121 * scale / default_height);
		Google.getLayoutParams().width = (int) (metric.widthPixels * 550 * scale / default_width);
		Google.getLayoutParams().height = (int) (metric.heightPixels * 121 * scale / default_height);
		TxwyLogin.getLayoutParams().width = (int) (metric.widthPixels * 449 * scale / default_width);
		TxwyLogin.getLayoutParams().height = (int) (metric.heightPixels * 76 * scale / default_height);
		TxwyGuest.getLayoutParams().width = (int) (metric.widthPixels * 449 * scale / default_width);
		TxwyGuest.getLayoutParams().height = (int) (metric.heightPixels * 76 * scale / default_height);
		Line.getLayoutParams().width = (int) (metric.widthPixels * 546 * scale / default_width);
		Line.getLayoutParams().height = (int) (metric.heightPixels * 16 * scale / default_height);
		
		((ViewGroup.MarginLayoutParams) imageLogo.getLayoutParams()).topMargin = top;
		((ViewGroup.MarginLayoutParams) FBLogin.getLayoutParams()).leftMargin = left;
		((ViewGroup.MarginLayoutParams) FBLogin.getLayoutParams()).topMargin = top;
		((ViewGroup.MarginLayoutParams) QQLogin.getLayoutParams()).leftMargin = left;
		((ViewGroup.MarginLayoutParams) QQLogin.getLayoutParams()).topMargin = top;
		((ViewGroup.MarginLayoutParams) Google.getLayoutParams()).leftMargin = left;
		((ViewGroup.MarginLayoutParams) Google.getLayoutParams()).topMargin = top + balance10;
		((ViewGroup.MarginLayoutParams) Line.getLayoutParams()).leftMargin = left_line;
		((ViewGroup.MarginLayoutParams) Line.getLayoutParams()).topMargin = top + balance10 * 3;
		((ViewGroup.MarginLayoutParams) TxwyLogin.getLayoutParams()).leftMargin = left2;
		((ViewGroup.MarginLayoutParams) TxwyLogin.getLayoutParams()).topMargin = top + balance10 * 5 + Line.getLayoutParams().height;
		((ViewGroup.MarginLayoutParams) TxwyGuest.getLayoutParams()).leftMargin = left2;
		((ViewGroup.MarginLayoutParams) TxwyGuest.getLayoutParams()).topMargin = top + balance10;
	}

	public void onQQLoginClick(View sender) {
		// Each login path is guarded by the shared click throttle, so a tap within three seconds
		// of any earlier accepted tap does nothing.
		if (checkLastClickTime()) {
			QqHelper.login(this);
		}
	}
	
	public void onTxwyLoginClick(View sender) {
		if (checkLastClickTime()) {
			Intent intent = new Intent();
			// No login happens here: the splash finishes with RESULT_OK and an empty Intent.
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
		}
	}

	public void onTxwyGuestClick(View sender) {
		if (checkLastClickTime()) {
			((Button) findView("btnTxwyGuest", "id")).setEnabled(false);
			// The guest button is disabled first so a second tap cannot start another guest
			// sign-in, and the guest marker is stored before signWithGuest is called.
			CometPreferences.saveGuest("login");
			CometPassport.model().signWithGuest(this);
		}
	}

	public void onFBLoginClick(View sender) {
		if (checkLastClickTime()) {
			((Button) findView("btnFBLogin", "id")).setEnabled(false);
			// onActivityResult re-enables this button when a result returns.
			FacebookHelper.model().doLogin(this);
		}
	}

	public void onGoogleLoginClick(View sender) {
		if (checkLastClickTime()) {
			((Button) findView("btnGoogleLogin", "id")).setEnabled(false);
			// This button is re-enabled in onActivityResult only when FacebookHelper does not
			// claim the result.
			GoogleHelper.getUsername(this);
		}
	}

	// Ten taps on the splash line open the internal app check page
	public void onSplashLineClick(View sender)
	{
		// Counts every tap and resets to 0 on the tenth, so each opening of the page needs ten
		// more taps.
		SplashActivity.splashLineClick ++;
		
		if(SplashActivity.splashLineClick >= 10)
		{
			SplashActivity.splashLineClick = 0;
			
			String appid = PassportHelper.model(this).m_appid;
			String fuid = PassportHelper.model(this).m_fuid;
			
			String fid = PassportHelper.model(this).m_fackbook_app_id;
			int ver = CometOptions.version;
			String talkingDataID = CometPassport.getTalkingDataID(appid);
			String packageName = getPackageName();
			String did = DeviceHelper.getDeviceID();
			
			String[] tapjoy = Advertise.getTapjoy(appid);
			String tapjoy_id = "";
			// Null or empty arrays leave the parameter as an empty string.
			if(tapjoy != null && tapjoy.length > 0)
			{
				tapjoy_id = tapjoy[0];
			}
			
			String[] party = CometPassport.getParty(appid);
			String party_id = "";
			if(party != null && party.length > 0)
			{
				party_id = party[0];
			}
			
			String gatrackerid = "";
			// A missing ga_trackingId resource gives id 0, getString throws, and the parameter
			// stays empty after the stack trace is printed.
			try {
				gatrackerid = CometOptions.appActivity.getString(getIdentifier("ga_trackingId", "string"));
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			
			// Thirteen placeholders are filled in order by the arguments below; ver is the only
			// %d.
			String format = "appid=%s&facebookappid=%s&ver=%d&talkingdata=%s&fuid=%s&packagename=%s&gatrackerid=%s&sdkver=%s&device_id=%s&tapjoy=%s&imei=%s&mac=%s&InternalAD=Support&party=%s";
			
			// A fixed locale keeps the formatting of the %d independent of the device language.
			String query = String.format(Locale.CHINESE, format,
					appid,
					fid,
					ver,
					CometPassport.urlencode(talkingDataID),
					fuid,
					CometPassport.urlencode(packageName),
					CometPassport.urlencode(gatrackerid),
					CometPassport.urlencode(CometPassport.SDK_Ver),
					CometPassport.urlencode(did),
					CometPassport.urlencode(tapjoy_id),
					CometPassport.urlencode(CometPassport.getIMEI(this)),
					CometPassport.urlencode(CometPassport.getLocalMacAddress(this)),
					party_id);
			
			
			// setPost rewrites the query before it is placed in the URL on the host from
			// CometOptions.getHost.
			query = CometPassport.model().setPost(query, this);
			String url = String.format(Locale.CHINESE, "http://%s/internal/appcheck?%s", CometOptions.getHost(), query);
			Log.e("url", url);
			Intent intent = new Intent();
			intent.putExtra("url", url);
			intent.setClass(SplashActivity.this, WebViewActivity.class);
			// Request code 1; the result comes back through onActivityResult like the login flows.
			startActivityForResult(intent, 1);
		}
	}

	// Allows one click per three seconds
	private boolean checkLastClickTime() {
		// Whole seconds make the window depend on second boundaries: taps at 10.9 s and 13.0 s
		// count as 10 and 13 and pass though only 2.1 s apart. The first tap always passes since
		// lastClick starts at 0, and a rejected tap does not move lastClick.
		long time = System.currentTimeMillis() / 1000;
		if (time - lastClick < 3)
			return false;
		lastClick = time;
		return true;
	}
	
	private boolean guestOpen()
	{
		// Exact, case-sensitive comparison against a fixed list of app ids; any other value
		// returns false.
		if(		PassportHelper.model(this).m_appid.equals("150014")
				|| PassportHelper.model(this).m_appid.equals("150015") 
				|| PassportHelper.model(this).m_appid.equals("150017")
				|| PassportHelper.model(this).m_appid.equals("1443")
				|| PassportHelper.model(this).m_appid.equals("130017")
				|| PassportHelper.model(this).m_appid.equals("130018")
				|| PassportHelper.model(this).m_appid.equals("130016")
				|| PassportHelper.model(this).m_appid.equals("130014") 
				|| PassportHelper.model(this).m_appid.equals("10000000") 
				|| PassportHelper.model(this).m_appid.equals("150414")
				|| PassportHelper.model(this).m_appid.equals("150415")
				|| PassportHelper.model(this).m_appid.equals("150514") 
				|| PassportHelper.model(this).m_appid.equals("150515")
				|| PassportHelper.model(this).m_appid.equals("150714")
				|| PassportHelper.model(this).m_appid.equals("141714")
				|| PassportHelper.model(this).m_appid.equals("141715")
				
				|| PassportHelper.model(this).m_appid.equals("150614")
				|| PassportHelper.model(this).m_appid.equals("150615")
				
				|| PassportHelper.model(this).m_appid.equals("3508")
				
				|| PassportHelper.model(this).m_appid.equals("150914")
				|| PassportHelper.model(this).m_appid.equals("150314")
				
				|| PassportHelper.model(this).m_appid.equals("2405")
				|| PassportHelper.model(this).m_appid.equals("14051")
				
				|| PassportHelper.model(this).m_appid.equals("150214")
				
				|| PassportHelper.model(this).m_appid.equals("15014")
				
				|| PassportHelper.model(this).m_appid.equals("150141")
				
				|| PassportHelper.model(this).m_appid.equals("151014")
				|| PassportHelper.model(this).m_appid.equals("15101")
				
				|| PassportHelper.model(this).m_appid.equals("151114")
				
				|| PassportHelper.model(this).m_appid.equals("640514")
				
				|| PassportHelper.model(this).m_appid.equals("34051")
				
				|| PassportHelper.model(this).m_appid.equals("251014")
				
				|| PassportHelper.model(this).m_appid.equals("350014")
				|| PassportHelper.model(this).m_appid.equals("150516")
				
				|| PassportHelper.model(this).m_appid.equals("451014")
				|| PassportHelper.model(this).m_appid.equals("451015")
				
				|| PassportHelper.model(this).m_appid.equals("151614")
				)
		{
			return true;
		}
		
		return false;
	}
	
	
	
}
