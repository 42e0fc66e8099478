/*
 * Runs the passport login screen: it lays out the form by scaling fixed design sizes to the
 * display, fills in saved credentials, and sends each login button to the matching sign-in helper.
 * Lifecycle calls keep the static CometOptions.appActivity pointing at this instance, and onStart
 * may start an automatic login from the last session type stored in CometPreferences. Typed
 * usernames are remembered as one comma-separated string in private preferences, and setupViews
 * loads that string into a drop-down list shown below the username field. Every login button first
 * passes a shared three-second click throttle.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldevel.passport.model.AbstractSpinerAdapter.IOnItemSelectListener;
import com.soldevel.passport.sdk.SDKTxwyPassportEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity implements OnClickListener,
		IOnItemSelectListener {
	/**
	 * Time of the last accepted button click, in whole seconds since the epoch. It starts at 0, so
	 * the first click always passes checkLastClickTime.
	 */
	public long lastClick = 0;
	/**
	 * Past usernames read from preferences, in stored order; drop-down positions index into this
	 * list.
	 */
	private List<String> nameList = new ArrayList<String>();
	private View mRootView;
	private TextView mTView;
	private ImageButton mBtnDropDown;
	private SpinerPopWindow mSpinerPopWindow;
	/**
	 * Name of the private preferences file; its single key "username" holds the comma-separated
	 * history.
	 */
	private static final String FILE_NAME = "saveUserName";	
	private EditText username;
	/**
	 * Static flag that both auto-login checks require, alongside the "autologin" boolean in a
	 * bundle.
	 */
	private static boolean isAutoLogin = true;
	/**
	 * Registers the instance in the shared CometOptions slots before onCreate runs, so helper code
	 * can reach an activity from the moment of construction.
	 */
	public MainActivity() {
		CometOptions.appActivity = this;
		CometOptions.mainActivity = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The language depends on the app id from PassportHelper and decides, in onStart, which
		// social buttons are shown.
		CometOptions.lang = PassportHelper.GetLang(PassportHelper.model(this) .m_appid);		
		
		// The window feature and fullscreen flag must be set before setContentView, because
		// Android rejects window features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);							
		
		// The layout and all views are looked up by resource name at run time, so each name used
		// in this class must exist in the package's resources.
		setContentView(getIdentifier("activity_txwy_passport_main","layout"));
		
		FrameLayout layout = (FrameLayout)findView("mainLayout", "id");
		// Tapping empty space on the root layout hides the soft keyboard.
		layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
			}
		});
		
		// When the state is restored with the "autologin" flag set, the keyboard is hidden so it
		// does not cover the login form.
		if ( savedInstanceState != null && savedInstanceState.getBoolean("autologin", false) == true && isAutoLogin == true ) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	
		// Sizes and margins are applied once here, after setContentView, since resetView needs the
		// inflated views.
		resetView();

		FacebookHelper.model().onCreate(this, savedInstanceState); 
		CometOptions.appActivity = this;
		CometOptions.lang = PassportHelper.GetLang(PassportHelper.model(this) .m_appid);
		setupViews();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// A positive logoSrcId replaces the logo image; zero or a negative value keeps the one
		// from the layout.
		if (CometOptions.logoSrcId > 0 ) {
			ImageView logo = (ImageView)findView("imageLogo", "id");
			logo.setImageDrawable(getResources().getDrawable(CometOptions.logoSrcId));
		}
		// Saved username and password are shown only when the stored session type is empty,
		// meaning a plain account rather than "fb" or "guest".
		if ( CometPreferences.getType().equals("") ) {
			((EditText)findView("editUsername", "id")).setText(CometPreferences
					.getUsername());
			((EditText)findView("editPassword", "id")).setText(CometPreferences
					.getPassword());
		}

		// A Chinese locale shows only the QQ button. Every other locale shows the Facebook and
		// Google buttons. The Sina button is hidden in both cases.
		if (CometOptions.lang == Locale.CHINA) {
			((Button)findView("btnFacebook", "id")).setVisibility(View.INVISIBLE);
			((Button)findView("btnGoogle", "id")).setVisibility(View.INVISIBLE);
			((Button)findView("btnQQLogin", "id")).setVisibility(View.VISIBLE);
			((Button)findView("btnSinaLogin", "id")).setVisibility(View.INVISIBLE);	
		} else {
			((Button)findView("btnFacebook", "id")).setVisibility(View.VISIBLE);
			((Button)findView("btnGoogle", "id")).setVisibility(View.VISIBLE);
			((Button)findView("btnQQLogin", "id")).setVisibility(View.INVISIBLE);
			((Button)findView("btnSinaLogin", "id")).setVisibility(View.INVISIBLE);	
		}
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extra is removed before autoLogin runs, so a later onStart on the same intent does
		// not log in a second time.
		if ( bundle != null && bundle.getBoolean("autologin", false) == true && isAutoLogin == true) {
			intent.removeExtra("autologin");
			autoLogin();
		}

		FacebookHelper.model().onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		CometOptions.appActivity = this;
	}	
	
	@Override
	public void onStop() {
		super.onStop();
		FacebookHelper.model().onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		((Button)findView("btnFacebook", "id")).setEnabled(true);
		if (FacebookHelper.model().onActivityResult(this, requestCode,
				resultCode, data) == false) {
			((Button)findView("btnGoogle", "id")).setEnabled(true);
			GoogleHelper.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press that is not an auto-repeat opens SplashActivity with request code 1. The
		// event is still passed to the default handler afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent();
			intent.setClass(this, SplashActivity.class);
			startActivityForResult(intent, 1);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FacebookHelper.model().onSaveInstanceState(outState);
	}
	/**
	 * Adds the typed username to the comma-separated history in preferences. For example, with
	 * "alice,bob" stored, typing "bob" leaves the value as it is, and typing "carol" stores
	 * "alice,bob,carol".
	 */
	protected void onSaveContent()
	{
		super.onStop();
		String typedName = username.getText().toString();
		SharedPreferences settings = getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);

		String usernameContent = settings.getString("username", "");
		Editor editor = settings.edit();
		
		if(usernameContent != "")
		{
			String[] userNames = usernameContent.split(",");
			// Holds the index plus one, so 0 can mean the name was not found.
			int matchPosition = 0;
			for (int i = 0; i < userNames.length; i++) {
				if(userNames[i].equals(typedName))
				{
					matchPosition = i+1;
					break;
				}
			}
			if (matchPosition == 0) {
				usernameContent += ","+typedName;
			}
		}
		else {
			usernameContent = typedName;
		}
		editor.putString("username", usernameContent);
		editor.commit();
	}
	/**
	 * Picks the login path from the stored session type. For "fb", app id "1443" goes through the
	 * FacebookHelper login flow and any other id signs in with the saved Facebook ID. For "guest",
	 * a saved "login" guest marker is cleared before the guest sign-in. If the stored username and
	 * password pass verifyPassword, the device sign-in is used. In every other case SplashActivity
	 * is opened.
	 */
	public void autoLogin() {
		if (CometPreferences.getType().equals("fb")) {
			if (PassportHelper.model(this) .m_appid.equals("1443")) {
				FacebookHelper.model().doLogin(this);
			} else {
				CometPassport.model().signWithFbid(CometPreferences.getFacebookID(), "", this);
			}
		} else if (CometPreferences.getType().equals("guest")) {
			if ( CometPreferences.getGuest().equals("login") ) {
				CometPreferences.saveGuest("");
			}
			CometPassport.model().signWithGuest(this);
		} else if ( CometPassport.verifyPassword(CometPreferences.getUsername(),CometPreferences.getPassword())) {
			CometPassport.model().signWithDevice(this);
		} else {
			Intent intent = new Intent();
			intent.setClass(this, SplashActivity.class);
			startActivityForResult(intent, 1);
		}
	}
	/**
	 * Checks the fields in order: an empty username focuses that field and shows a message, then
	 * an empty password does the same. Credentials that pass verifyPassword use the device
	 * sign-in. Otherwise signIn is called, and the username is added to the history right away,
	 * before any result arrives.
	 */
	public void onLoginClick(View sender) {
		if (checkLastClickTime() == false) {
			return;
		}

		EditText username = (EditText)findView("editUsername", "id");
		EditText password = (EditText)findView("editPassword", "id");
		if (username.getText().length() == 0) {
			username.setFocusable(true);
			username.requestFocus();
			// Message strings are read through CometOptions.appActivity, the instance registered
			// by this activity's constructor and lifecycle methods.
			NotifyWnd.show(CometOptions.appActivity.getString(getIdentifier("MSG_INPUT_USERNAME", "string")));
		} else if (password.getText().length() == 0) {
			password.setFocusable(true);
			password.requestFocus();
			NotifyWnd.show(CometOptions.appActivity.getString(getIdentifier("MSG_INPUT_PASSWORD", "string")));
		} else {
			if ( CometPassport.verifyPassword (username.getText().toString(), password.getText().toString() ) ) {
				CometPassport.model().signWithDevice(this);
			} else {
				CometPassport.model().signIn(this, username.getText().toString(), password.getText().toString());
				onSaveContent();
			}
		}
	}

	public void onGuestLoginClick(View sender) {
		if (checkLastClickTime() == false) {
			return;
		}

		CometPassport.model().signWithGuest(this);
	}

	public void onQQLoginClick(View sender) {
		if (checkLastClickTime() == false) {
			return;
		}

		QqHelper.login(this);
	}

	public void onSinaLoginClick(View sender) {
		if (checkLastClickTime() == false) {
			return;
		}
		Intent intent = new Intent();
		// The Sina login happens in WebViewActivity, which loads the third-party URL that
		// CometPassport returns for "sina".
		intent.putExtra("url",CometPassport.model().getThirdURL("sina"));
		intent.setClass(this, WebViewActivity.class);
		startActivityForResult(intent, 1);
		
	}

	public void onFBLoginClick(View sender) 
    {
		if (checkLastClickTime() == false) {
			return;
		}

		((Button)findView("btnFacebook", "id")).setEnabled(false);
		FacebookHelper.model().doLogin(this);
    } 

	public void onGoogleLoginClick(View sender) {
		if (checkLastClickTime() == false) {
			return;
		}

		((Button)findView("btnGoogle", "id")).setEnabled(false);
		// The Google button is likewise disabled until onActivityResult re-enables it.
		GoogleHelper.getUsername(this);
	}

	public void onRegClick(View sender) {
		if (checkLastClickTime() == false) {
			return;
		}

		EditText username = (EditText)findView("editUsername", "id");
		EditText password = (EditText)findView("editPassword", "id");
		// If either field is empty, the method logs the Facebook hash key and the IAB public key
		// for the current app id, then opens RegActivity. If both fields are filled, the account
		// is registered directly with the typed values.
		if (username.getText().length() == 0 || password.getText().length() == 0) {
				

				Log.i("Facebook Hash Key", SDKTxwyPassportEx.getFacebookHashKey(this));
				CometIabHelper.model();
				Log.i("IABPubKey", CometIabHelper.getIABPubKey(PassportHelper.model(CometOptions.appActivity) .m_appid));
				Intent intent = new Intent(this, RegActivity.class);
				startActivityForResult(intent, 1);
		} else {
			CometPassport.model().signUp(username.getText().toString(), password.getText().toString(), this);
		}
	}

	/**
	 * Only the drop-down arrow is registered with this listener, in setupViews. Its id is looked
	 * up by name on each click.
	 */
	public void onClick(View v) {

		if (v.getId() ==findView("bt_dropdown", "id").getId()) {
			showSpinWindow();
		}
	}

	/**
	 * Called by the spinner popup with the index of the chosen row.
	 */
	public void onItemClick(int pos) {
		setUsername(pos);
	}

	/**
	 * Resolves a resource by name and type within this app's package. Resources.getIdentifier
	 * returns 0 when the name does not exist.
	 */
	private int getIdentifier(String name, String defType) {
		return getApplicationContext().getResources().getIdentifier(name,
				defType, this.getPackageName());
	}

	private View findView(String name, String defType) {
		return findViewById(getIdentifier(name, defType));
	}

	/**
	 * Caches the drop-down views and builds the popup from the saved history. The username
	 * EditText is stored both as mTView and as the username field.
	 */
	private void setupViews() {
		mRootView = findView("mainLayout", "id");
		mTView = (TextView)findView("editUsername", "id");
		mBtnDropDown = (ImageButton)findView("bt_dropdown", "id");
		mBtnDropDown.setOnClickListener(this);

		username = (EditText)findView("editUsername", "id");
					
		SharedPreferences mSharedPreferences = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
		String content = mSharedPreferences.getString("username", "");
		// With nothing stored, splitting "" yields one empty string, so the list then holds a
		// single blank entry.
		String[] textContent = content.split(",");
		
		for (int i = 0; i < textContent.length; i++) {
			nameList.add(textContent[i]);
		}

		mSpinerPopWindow = new SpinerPopWindow(this);
		mSpinerPopWindow.refreshData(nameList, 0);
		mSpinerPopWindow.setItemListener(this);
	}

	private void setUsername(int pos) {
		// Positions outside the list are ignored, which leaves the field unchanged.
		if (pos >= 0 && pos < nameList.size()) {
			String value = nameList.get(pos);
			
			mTView.setText(value);
		}
	}

	private void showSpinWindow() {
		// The popup is given the username field's current width and opens directly below it.
		mSpinerPopWindow.setWidth(mTView.getWidth());
		mSpinerPopWindow.showAsDropDown(mTView);
	}

	/**
	 * Accepts at most one click per three-second window, measured in whole seconds. For example,
	 * with lastClick 100, a click at second 102 is refused because 2 < 3, while one at 103 passes
	 * and sets lastClick to 103. A refused click does not move the window.
	 */
	private boolean checkLastClickTime() {
		long time = System.currentTimeMillis() / 1000;
		if (time - lastClick < 3) {
			return false;
		} else {
			lastClick = time;
		}
		return true;
	}
	
	/**
	 * A display wider than it is tall gets the landscape layout. A square display or a taller one
	 * gets the portrait layout.
	 */
	private void resetView() {
		DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        
     	if (dm.widthPixels > dm.heightPixels) {
        	landView();
     	} else {
     		portView();
     	}
	}
	
	/**
	 * Scales every size and margin from a 1008x756 design to the real display: widths by
	 * widthPixels/1008 and heights by heightPixels/756, multiplying before the integer division.
	 * On a 2016x1512 screen, formLeft = 2016*270/1008 = 540 and btntop = 1512*245/756 = 490.
	 */
	private void landView() {
		int default_width = 1008;
    	int default_height = 756;

		DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
  
        Button signBtn = (Button)findView("signBtn", "id");
		Button signUpBtn = (Button)findView("signUpBtn", "id");
		Button btnQQLogin = (Button)findView("btnQQLogin", "id");
		Button btnSinaLogin = (Button)findView("btnSinaLogin", "id");
		
		Button btnFacebook = (Button)findView("btnFacebook", "id");
		Button btnGoogle = (Button)findView("btnGoogle", "id");
		
		EditText editUsername = (EditText)findView("editUsername", "id");
		EditText editPassword = (EditText)findView("editPassword", "id");
		RelativeLayout loginForm = (RelativeLayout)findView("loginForm", "id");
		
		int formLeft = (dm.widthPixels)*270/default_width;//左
		int btntop = (dm.heightPixels)*245/default_height;//上
		int btnright = (dm.widthPixels)*24/default_width;//右
		int textleft = (dm.widthPixels)*14/default_width;//左
		int textright = (dm.widthPixels)*20/default_width;//右
		int unametop = (dm.heightPixels)*24/default_height;//上
		int pwdtop = (dm.heightPixels)*130/default_height;//上
		int spBtnTop = (dm.heightPixels)*370/default_height;//分享按钮上
		int sp = (dm.heightPixels)*80/default_height;//分享按钮间隙
		// Set to 1, it leaves the scaled sizes unchanged; raising it would enlarge every button
		// and field by the same factor without changing the margins.
		double scale = 1;

		signBtn.getLayoutParams().width = (int) (dm.widthPixels*308*scale/default_width);
		signBtn.getLayoutParams().height = (int) (dm.heightPixels*92*scale/default_height);
		
		signUpBtn.getLayoutParams().width = (int) (dm.widthPixels*170*scale/default_width);
		signUpBtn.getLayoutParams().height = (int) (dm.heightPixels*92*scale/default_height);
		
		btnQQLogin.getLayoutParams().width = (int) (dm.widthPixels*420*scale/default_width);
		btnQQLogin.getLayoutParams().height = (int) (dm.heightPixels*76*scale/default_height);
		
		btnSinaLogin.getLayoutParams().width = (int) (dm.widthPixels*245*scale/default_width);
		btnSinaLogin.getLayoutParams().height = (int) (dm.heightPixels*81*scale/default_height);
		
		btnFacebook.getLayoutParams().width = (int) (dm.widthPixels*245*scale/default_width);
		btnFacebook.getLayoutParams().height = (int) (dm.heightPixels*81*scale/default_height);
		
		btnGoogle.getLayoutParams().width = (int) (dm.widthPixels*245*scale/default_width);
		btnGoogle.getLayoutParams().height = (int) (dm.heightPixels*81*scale/default_height);
		
		loginForm.getLayoutParams().width = (int) (dm.widthPixels*554*scale/default_width);
		loginForm.getLayoutParams().height = (int) (dm.heightPixels*350*scale/default_height);
		
		editUsername.getLayoutParams().width = (int) (dm.widthPixels*514*scale/default_width);
		editUsername.getLayoutParams().height = (int) (dm.heightPixels*88*scale/default_height);
		// Text size is given in raw pixels from the width ratio, for example 2016*16/1008 = 32 px.
		editUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, dm.widthPixels*16/default_width);
		
		editPassword.getLayoutParams().width = (int) (dm.widthPixels*514*scale/default_width);
		editPassword.getLayoutParams().height = (int) (dm.heightPixels*88*scale/default_height);
		editPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, dm.widthPixels*16/default_width);
		
		((MarginLayoutParams) signUpBtn.getLayoutParams()).leftMargin = btnright;
		((MarginLayoutParams) signUpBtn.getLayoutParams()).topMargin = btntop;
		((MarginLayoutParams) signUpBtn.getLayoutParams()).rightMargin = loginForm.getLayoutParams().width - signUpBtn.getLayoutParams().width - btnright;
		
		((MarginLayoutParams) signBtn.getLayoutParams()).leftMargin = loginForm.getLayoutParams().width - signBtn.getLayoutParams().width - btnright;
		((MarginLayoutParams) signBtn.getLayoutParams()).topMargin = btntop;
		((MarginLayoutParams) signBtn.getLayoutParams()).rightMargin = btnright;
		
		((MarginLayoutParams) loginForm.getLayoutParams()).leftMargin = formLeft;
		((MarginLayoutParams) editUsername.getLayoutParams()).topMargin = unametop;		
		((MarginLayoutParams) editUsername.getLayoutParams()).leftMargin = textleft;	
		((MarginLayoutParams) editUsername.getLayoutParams()).rightMargin = textright;	
		
		((MarginLayoutParams) editPassword.getLayoutParams()).topMargin = pwdtop;
		((MarginLayoutParams) editPassword.getLayoutParams()).leftMargin = textleft;
		((MarginLayoutParams) editPassword.getLayoutParams()).rightMargin = textright;

		((MarginLayoutParams) btnFacebook.getLayoutParams()).leftMargin = formLeft;
		((MarginLayoutParams) btnFacebook.getLayoutParams()).topMargin = spBtnTop;
		
		((MarginLayoutParams) btnGoogle.getLayoutParams()).leftMargin = btnGoogle.getLayoutParams().width + formLeft + btnright ;
		((MarginLayoutParams) btnGoogle.getLayoutParams()).topMargin = spBtnTop;
		
		((MarginLayoutParams) btnQQLogin.getLayoutParams()).leftMargin = formLeft+sp;
		((MarginLayoutParams) btnQQLogin.getLayoutParams()).topMargin = spBtnTop;
		
		((MarginLayoutParams) btnSinaLogin.getLayoutParams()).leftMargin = btnSinaLogin.getLayoutParams().width + formLeft + btnright;
		((MarginLayoutParams) btnSinaLogin.getLayoutParams()).topMargin = spBtnTop;
		
	}
	
	/**
	 * Same scheme as landView, using a 720x1184 portrait design with its own sizes. On a 1440x2368
	 * display every factor is 2: formLeft = 1440*14/720 = 28 and the text size is 1440*18/720 = 36
	 * px.
	 */
	private void portView() {
		int default_width = 720;
    	int default_height = 1184;

		DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
  
        Button signBtn = (Button)findView("signBtn", "id");
		Button signUpBtn = (Button)findView("signUpBtn", "id");
		Button btnQQLogin = (Button)findView("btnQQLogin", "id");
		Button btnSinaLogin = (Button)findView("btnSinaLogin", "id");
		
		Button btnFacebook = (Button)findView("btnFacebook", "id");
		Button btnGoogle = (Button)findView("btnGoogle", "id");
		
		EditText editUsername = (EditText)findView("editUsername", "id");
		EditText editPassword = (EditText)findView("editPassword", "id");
		RelativeLayout loginForm = (RelativeLayout)findView("loginForm", "id");
		
		int formLeft = (dm.widthPixels)*14/default_width;//左
		int btntop = (dm.heightPixels)*245/default_height;//上
		int btnright = (dm.widthPixels)*24/default_width;//右
		int textleft = (dm.widthPixels)*14/default_width;//左
		int textright = (dm.widthPixels)*20/default_width;//右
		int unametop = (dm.heightPixels)*22/default_height;//上
		int pwdtop = (dm.heightPixels)*124/default_height;//上
		int sp = (dm.heightPixels)*40/default_height;//分享按钮间隙
		// Here the social buttons sit only 20 design units from the top, while landView places
		// them at 370.
		int spBtnTop = (dm.heightPixels)*20/default_height;//分享按钮上
		
		double scale = 1;

		signBtn.getLayoutParams().width = (int) (dm.widthPixels*308*scale/default_width);
		signBtn.getLayoutParams().height = (int) (dm.heightPixels*82*scale/default_height);
		
		signUpBtn.getLayoutParams().width = (int) (dm.widthPixels*206*scale/default_width);
		signUpBtn.getLayoutParams().height = (int) (dm.heightPixels*82*scale/default_height);
		
		btnQQLogin.getLayoutParams().width = (int) (dm.widthPixels*460*scale/default_width);
		btnQQLogin.getLayoutParams().height = (int) (dm.heightPixels*76*scale/default_height);
		
		btnSinaLogin.getLayoutParams().width = (int) (dm.widthPixels*267*scale/default_width);
		btnSinaLogin.getLayoutParams().height = (int) (dm.heightPixels*81*scale/default_height);
		
		btnFacebook.getLayoutParams().width = (int) (dm.widthPixels*267*scale/default_width);
		btnFacebook.getLayoutParams().height = (int) (dm.heightPixels*81*scale/default_height);
		
		btnGoogle.getLayoutParams().width = (int) (dm.widthPixels*267*scale/default_width);
		btnGoogle.getLayoutParams().height = (int) (dm.heightPixels*81*scale/default_height);
		
		loginForm.getLayoutParams().width = (int) (dm.widthPixels*554*scale/default_width);
		loginForm.getLayoutParams().height = (int) (dm.heightPixels*350*scale/default_height);
		
		editUsername.getLayoutParams().width = (int) (dm.widthPixels*514*scale/default_width);
		editUsername.getLayoutParams().height = (int) (dm.heightPixels*88*scale/default_height);
		editUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, dm.widthPixels*18/default_width);
		
		editPassword.getLayoutParams().width = (int) (dm.widthPixels*514*scale/default_width);
		editPassword.getLayoutParams().height = (int) (dm.heightPixels*88*scale/default_height);
		editPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, dm.widthPixels*18/default_width);
		
		((MarginLayoutParams) signUpBtn.getLayoutParams()).leftMargin = btnright;
		((MarginLayoutParams) signUpBtn.getLayoutParams()).topMargin = btntop;
		((MarginLayoutParams) signUpBtn.getLayoutParams()).rightMargin = loginForm.getLayoutParams().width - signUpBtn.getLayoutParams().width - btnright;
		
		((MarginLayoutParams) signBtn.getLayoutParams()).leftMargin = loginForm.getLayoutParams().width - signBtn.getLayoutParams().width - btnright;
		((MarginLayoutParams) signBtn.getLayoutParams()).topMargin = btntop;
		((MarginLayoutParams) signBtn.getLayoutParams()).rightMargin = btnright;
		
		((MarginLayoutParams) loginForm.getLayoutParams()).leftMargin = formLeft;
		((MarginLayoutParams) editUsername.getLayoutParams()).topMargin = unametop;		
		((MarginLayoutParams) editUsername.getLayoutParams()).leftMargin = textleft;	
		((MarginLayoutParams) editUsername.getLayoutParams()).rightMargin = textright;	
		
		((MarginLayoutParams) editPassword.getLayoutParams()).topMargin = pwdtop;
		((MarginLayoutParams) editPassword.getLayoutParams()).leftMargin = textleft;
		((MarginLayoutParams) editPassword.getLayoutParams()).rightMargin = textright;

		((MarginLayoutParams) btnFacebook.getLayoutParams()).leftMargin = formLeft;
		((MarginLayoutParams) btnFacebook.getLayoutParams()).topMargin = spBtnTop;
		
		((MarginLayoutParams) btnGoogle.getLayoutParams()).leftMargin = btnGoogle.getLayoutParams().width + formLeft + btnright;
		((MarginLayoutParams) btnGoogle.getLayoutParams()).topMargin = spBtnTop;
		
		((MarginLayoutParams) btnQQLogin.getLayoutParams()).leftMargin = formLeft+sp;
		((MarginLayoutParams) btnQQLogin.getLayoutParams()).topMargin = spBtnTop;
		
		((MarginLayoutParams) btnSinaLogin.getLayoutParams()).leftMargin = btnSinaLogin.getLayoutParams().width + formLeft + btnright;
		((MarginLayoutParams) btnSinaLogin.getLayoutParams()).topMargin = spBtnTop;
		
	}
}
