/*
 * Shows a full-screen account form where the user types a username and password and then signs in
 * or signs up through CometPassport, or picks a Facebook, Google, QQ or Sina button instead.
 * onCreate resolves the language, loads the layout by resource name and sizes the widgets to the
 * screen through resetView, which picks landView or portView. onStart then decides from that
 * language which social buttons are visible. Every click handler first passes the shared
 * three-second gate in checkLastClickTime. The activity stores itself in CometOptions static
 * fields and forwards lifecycle calls and activity results to FacebookHelper, then to
 * GoogleHelper.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Locale;

public class RegActivity extends Activity {
	
	/**
	 * Runs when the framework creates the activity, so CometOptions points at this instance before
	 * onCreate or any other callback runs. A later instance overwrites both fields.
	 */
	public RegActivity(){
		CometOptions.appActivity = this;
		CometOptions.regActivity = this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The language is resolved from the app id before the layout loads, and onStart reads this
		// CometOptions.lang to decide which social buttons to show.
		CometOptions.lang = PassportHelper.GetLang(PassportHelper.model(this).m_appid);  
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so these two calls
		// stay ahead of the layout load.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		// Layouts and views are looked up by resource name through getIdentifier rather than by
		// generated R constants. A name missing from the app package resolves to id 0.
		setContentView(getIdentifier("activity_txwy_passport_reg", "layout")); 
		final FrameLayout layout = (FrameLayout) findView("mainLayout","id"); 
		// Tapping the background outside the inputs hides the soft keyboard, using the layout's
		// window token.
		layout.setOnClickListener( new View.OnClickListener() {  
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(layout .getWindowToken(), 0);
			}
		});	
		// Sizing needs the inflated views, so it runs after setContentView. It also runs before
		// the first layout pass, so the edited layout params are used when the views are first
		// laid out.
		resetView();
		FacebookHelper.model().onCreate(this,savedInstanceState);	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		// FacebookHelper sees every result first. Only when it returns false is the same result
		// offered to GoogleHelper. Results from the Sina web view, started with request code 1,
		// arrive through this same chain.
		if (!FacebookHelper.model().onActivityResult(this, requestCode, resultCode, data)){
			GoogleHelper.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStart() {
		CometOptions.appActivity = this;
		super.onStart();
        // A positive logoSrcId replaces the logo drawable from the layout. Zero or a negative
        // value leaves the layout's image in place.
        if (CometOptions.logoSrcId > 0) {
        	ImageView logo = (ImageView)findView("imageLogo","id");
        	logo.setImageDrawable(getResources().getDrawable(CometOptions.logoSrcId));
        }
		// This is a reference comparison, so the branch runs only when GetLang returned the
		// Locale.CHINA constant itself. That branch shows only QQ, and the other branch shows
		// Facebook and Google. INVISIBLE keeps each hidden button's space, so the margins set in
		// landView or portView still place the visible ones. The Sina button is hidden in both
		// branches.
		if(CometOptions.lang == Locale.CHINA) {
			((Button)findView("btnFacebook","id")).setVisibility(View.INVISIBLE);
			((Button)findView("btnGoogle","id")).setVisibility(View.INVISIBLE);
			((Button)findView("RegbtnQQLogin","id")).setVisibility(View.VISIBLE);
			((Button)findView("RegbtnSinaLogin","id")).setVisibility(View.INVISIBLE);
		}
		else {
			((Button)findView("btnFacebook","id")).setVisibility(View.VISIBLE);
			((Button)findView("btnGoogle","id")).setVisibility(View.VISIBLE);
			((Button)findView("RegbtnQQLogin","id")).setVisibility(View.INVISIBLE);
			((Button)findView("RegbtnSinaLogin","id")).setVisibility(View.INVISIBLE);
		}
		FacebookHelper.model().onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// appActivity is set again on resume, so after another activity has set it, it points back
		// here.
		CometOptions.appActivity = this;
	}
    
	@Override
	public void onStop() {
		super.onStop();
		FacebookHelper.model().onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FacebookHelper.model().onSaveInstanceState(outState);
	}

	/**
	 * Two empty fields act as a way back: the activity finishes with RESULT_OK and an empty
	 * Intent, and no sign-in happens. One empty field gets focus and a prompt, and signIn runs
	 * only when both fields are filled. The click gate runs first, so even an attempt that fails
	 * validation starts a new three-second wait.
	 */
	public void onLoginClick(View sender){
		if(checkLastClickTime()== false){
			return;
		}
		EditText username = (EditText) findView("RegeditUsername", "id");
		EditText password = (EditText) findView("RegeditPassword", "id");
		
		if(username.getText().length() == 0 && password.getText().length() == 0){
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK,intent);
			finish(); 
		}
		else 
    		if(username.getText().length() == 0){
			username.setFocusable(true);
			username.requestFocus();
			NotifyWnd.show(getString(getIdentifier("MSG_INPUT_USERNAME", "string")));
			return;
		}
		else if(password.getText().length() == 0){
			password.setFocusable(true);
			password.requestFocus();				
			NotifyWnd.show(getString(getIdentifier("MSG_INPUT_PASSWORD", "string")));
			return;
		}
		else {
			// The text is passed as typed, without trimming, so a username made only of spaces
			// counts as filled.
			CometPassport.model().signIn(this,username.getText().toString(), password.getText().toString());
		}
	}

	public void onQQLoginClick(View sender){
		if(checkLastClickTime() == false){
			return;
		}
		QqHelper.login(this);
	}
	
	public void onSinaLoginClick(View sender){
		if(checkLastClickTime() == false){
			return;
		}
		Intent intent = new Intent();
		// The web view gets the Sina third-party URL from CometPassport under the extra key "url".
		// Request code 1 tags the result that comes back to onActivityResult.
		intent.putExtra("url",CometPassport.model().getThirdURL("sina"));
		intent.setClass(this, WebViewActivity.class);
		startActivityForResult(intent,1);
	}
	
	/**
	 * The Facebook button is disabled just before doLogin, which blocks repeat taps beyond the
	 * time gate. Nothing in this class enables it again, because onStart changes only its
	 * visibility.
	 */
	public void onFBLoginClick(View sender){
		if(checkLastClickTime() == false){
			return;
		}
		((Button) findView("btnFacebook","id")).setEnabled(false);
		FacebookHelper.model().doLogin(this);
	}	
	
	/**
	 * Like the Facebook handler, this disables its own button before GoogleHelper starts.
	 */
	public void onGoogleLoginClick(View sender){
		if(checkLastClickTime() == false){
			return;
		}
		((Button) findView("btnGoogle","id")).setEnabled(false);
		GoogleHelper.getUsername(this);
	}	
	
	/**
	 * Validation matches onLoginClick except that there is no exit on two empty fields. An empty
	 * username is reported first, then an empty password. signUp takes the activity as its last
	 * argument, while signIn takes it as its first.
	 */
	public void onRegClick(View sender){		
		if(checkLastClickTime() == false){
			return;
		}		
		EditText username = (EditText) findView("RegeditUsername", "id");
		EditText password = (EditText) findView("RegeditPassword", "id");
    	if(username.getText().length() == 0){
			username.setFocusable(true);
			username.requestFocus();
			NotifyWnd.show(getString(getIdentifier("MSG_INPUT_USERNAME", "string")));
			return;
		}
		else if(password.getText().length() == 0){
			password.setFocusable(true);
			password.requestFocus();				
			NotifyWnd.show(getString(getIdentifier("MSG_INPUT_PASSWORD", "string")));
			return;
		}
	    else {
			CometPassport.model().signUp(username.getText().toString(), password.getText().toString(),this);	    	
	    }
	}
	
	/**
	 * Resolves a resource id by name and type within this app's package. Resources.getIdentifier
	 * returns 0 when nothing matches, in which case findView finds no view and the casts at the
	 * call sites receive null.
	 */
	private int getIdentifier(String name,String type){
		return getApplicationContext().getResources().getIdentifier(name, type, getPackageName());		
	}
	
	private View findView(String name,String type){
		return findViewById(getIdentifier(name,type));
	}	

	/**
	 * Static, so a single timestamp in whole seconds is shared by every RegActivity instance. It
	 * starts at 0, so the first click passes.
	 */
	static public long lastClick = 0;
	
	// Allows at most one click every 3 seconds
	private boolean checkLastClickTime(){
		// Seconds are truncated. If the last accepted click was at 100 s, a click at 102.9 s
		// counts as 102 and is rejected, while one at 103.0 s passes. A rejected click leaves
		// lastClick unchanged, so repeated taps do not stretch the wait.
		long nowTime = System.currentTimeMillis()/1000;
    	if((nowTime - lastClick) < 3){
    		return false;
    	}
    	lastClick = nowTime;
    	return true;
	}
    /**
     * Orientation is judged from the display's current pixel size. Equal width and height count as
     * portrait because the test is strictly greater.
     */
    private void resetView() {
        DisplayMetrics metric = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        if(metric.widthPixels > metric.heightPixels ) {
        	landView();
        }
        else {
        	portView();
        }
    }
    private void landView() {
        // Every size is scaled from a 1008x756 reference: widths and horizontal margins by
        // widthPixels/1008, heights and vertical margins by heightPixels/756, each with integer
        // division. The two axes therefore stretch independently on other aspect ratios.
        final int default_width = 1008;
        final int default_height = 756;
        DisplayMetrics metric = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(metric);     

        Button RegsignUpBtn = (Button) findView("RegsignUpBtn", "id");
        Button RegsignInBtn = (Button) findView("RegsignInBtn", "id");
        EditText RegeditUsername = (EditText) findView("RegeditUsername", "id");
        EditText RegeditPassword = (EditText) findView("RegeditPassword", "id");
        RelativeLayout RegForm = (RelativeLayout) findView("RegForm", "id");
        
        Button RegbtnQQLogin = (Button) findView("RegbtnQQLogin", "id");
        Button RegbtnSinaLogin = (Button) findView("RegbtnSinaLogin", "id");
        Button btnFacebook = (Button) findView("btnFacebook", "id");
        Button btnGoogle = (Button) findView("btnGoogle", "id");

        // On a 2016x1512 screen, formLeft is 2016*270/1008 = 540 and btntop is 1512*245/756 = 490.
        int formLeft = metric.widthPixels * 270 / default_width;
        int btntop = metric.heightPixels*245 / default_height;
        // Horizontal values here are computed from widthPixels and divided by default_width. On a
        // 2016-wide screen, btnright = 2016*24/1008 = 48.
        int btnright = metric.widthPixels*24 / default_width;
        int textleft = metric.widthPixels*14 / default_width;
        int textright = metric.widthPixels*20 / default_width;
        int unametop = metric.heightPixels*24 / default_height;
        int pwdtop = metric.heightPixels*130 / default_height;
        int spBtnTop = metric.heightPixels*370 / default_height;
        // sp is derived from the height but is added below to the QQ button's left margin. At 1512
        // high it is 160, so QQ sits at 540+160 = 700 from the left.
        int sp = metric.heightPixels*80 / default_height;
        
        // At 2016x1512, sign-up is 616x184 and sign-in is 340x184.
        RegsignUpBtn.getLayoutParams().width = metric.widthPixels * 308 / default_width;
        RegsignUpBtn.getLayoutParams().height = metric.heightPixels * 92 / default_height;
        
        RegsignInBtn.getLayoutParams().width = metric.widthPixels * 170 / default_width;
        RegsignInBtn.getLayoutParams().height = metric.heightPixels * 92 / default_height;
        
        // The form width assigned here is read back when the margins are computed, so the sizes
        // must be set first. At 2016 wide the form is 1108, so sign-in gets right margin
        // 1108-340-48 = 720, pinning it left, and sign-up gets left margin 1108-616-48 = 444,
        // pinning it right.
        RegForm.getLayoutParams().width = metric.widthPixels * 554 / default_width;
        RegForm.getLayoutParams().height = metric.heightPixels * 350 / default_height;
        
        RegeditUsername.getLayoutParams().width = metric.widthPixels * 514 / default_width;
        RegeditUsername.getLayoutParams().height = metric.heightPixels * 88 / default_height;
        // The text size is in screen pixels, and the integer division drops fractions. A
        // 1008-wide screen gives 16, and a 1500-wide screen gives 23.
        RegeditUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, metric.widthPixels * 16 / default_width);
        
        RegeditPassword.getLayoutParams().width = metric.widthPixels * 514 / default_width;
        RegeditPassword.getLayoutParams().height = metric.heightPixels * 88 / default_height; 
        RegeditPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, metric.widthPixels * 16 / default_width);
        
        RegbtnQQLogin.getLayoutParams().width = metric.widthPixels * 420 / default_width;
        RegbtnQQLogin.getLayoutParams().height = metric.heightPixels * 76 / default_height;

        RegbtnSinaLogin.getLayoutParams().width = metric.widthPixels * 245 / default_width;
        RegbtnSinaLogin.getLayoutParams().height = metric.heightPixels * 81 / default_height;

        // Facebook and Google share one width. Google's left margin below is that width plus
        // formLeft plus btnright, which puts it btnright past Facebook's right edge. Sina follows
        // the same pattern with its own equal width.
        btnFacebook.getLayoutParams().width = metric.widthPixels * 245 / default_width;
        btnFacebook.getLayoutParams().height = metric.heightPixels * 81 / default_height;

        btnGoogle.getLayoutParams().width = metric.widthPixels * 245 / default_width;
        btnGoogle.getLayoutParams().height = metric.heightPixels * 81 / default_height;

        ((MarginLayoutParams) RegsignInBtn.getLayoutParams()).leftMargin = btnright;
        ((MarginLayoutParams) RegsignInBtn.getLayoutParams()).topMargin = btntop;
        ((MarginLayoutParams) RegsignInBtn.getLayoutParams()).rightMargin = RegForm.getLayoutParams().width - RegsignInBtn.getLayoutParams().width - btnright;
        
        ((MarginLayoutParams) RegsignUpBtn.getLayoutParams()).leftMargin = RegForm.getLayoutParams().width - RegsignUpBtn.getLayoutParams().width - btnright;
        ((MarginLayoutParams) RegsignUpBtn.getLayoutParams()).topMargin = btntop;
        ((MarginLayoutParams) RegsignUpBtn.getLayoutParams()).rightMargin = btnright;

        ((MarginLayoutParams) RegForm.getLayoutParams()).leftMargin = formLeft;
        
        ((MarginLayoutParams) RegeditUsername.getLayoutParams()).topMargin = unametop;
        ((MarginLayoutParams) RegeditUsername.getLayoutParams()).leftMargin = textleft;
        ((MarginLayoutParams) RegeditUsername.getLayoutParams()).rightMargin = textright;
        
        ((MarginLayoutParams) RegeditPassword.getLayoutParams()).topMargin = pwdtop;
        ((MarginLayoutParams) RegeditPassword.getLayoutParams()).leftMargin = textleft;
        ((MarginLayoutParams) RegeditPassword.getLayoutParams()).rightMargin = textright;     
        
        ((MarginLayoutParams) btnFacebook.getLayoutParams()).leftMargin = formLeft;
        ((MarginLayoutParams) btnFacebook.getLayoutParams()).topMargin = spBtnTop;
        
        ((MarginLayoutParams) btnGoogle.getLayoutParams()).leftMargin = btnGoogle.getLayoutParams().width + formLeft + btnright;
        ((MarginLayoutParams) btnGoogle.getLayoutParams()).topMargin = spBtnTop;
        
        ((MarginLayoutParams) RegbtnQQLogin.getLayoutParams()).leftMargin = formLeft+sp;
        ((MarginLayoutParams) RegbtnQQLogin.getLayoutParams()).topMargin = spBtnTop;
        
        ((MarginLayoutParams) RegbtnSinaLogin.getLayoutParams()).leftMargin = RegbtnSinaLogin.getLayoutParams().width + formLeft + btnright;
        ((MarginLayoutParams) RegbtnSinaLogin.getLayoutParams()).topMargin = spBtnTop;
        
    }

    private void portView() {
        // Portrait uses a 720x1184 reference with the same per-axis integer scaling. Only the
        // reference size and some factors differ from landView.
        final int default_width = 720;
        final int default_height = 1184;
        DisplayMetrics metric = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(metric);     

        Button RegsignUpBtn = (Button) findView("RegsignUpBtn", "id");
        Button RegsignInBtn = (Button) findView("RegsignInBtn", "id");
        EditText RegeditUsername = (EditText) findView("RegeditUsername", "id");
        EditText RegeditPassword = (EditText) findView("RegeditPassword", "id");
        RelativeLayout RegForm = (RelativeLayout) findView("RegForm", "id");
        
        Button RegbtnQQLogin = (Button) findView("RegbtnQQLogin", "id");
        Button RegbtnSinaLogin = (Button) findView("RegbtnSinaLogin", "id");
        Button btnFacebook = (Button) findView("btnFacebook", "id");
        Button btnGoogle = (Button) findView("btnGoogle", "id");
        
        // On a 1440-wide screen, formLeft is 1440*14/720 = 28.
        int formLeft = metric.widthPixels * 14 / default_width;
        int btntop = metric.heightPixels*245 / default_height;
        // Horizontal values are again computed from width and divided by default_width. A
        // 1440-wide screen gives btnright = 1440*24/720 = 48.
        int btnright = metric.widthPixels*24 / default_width;
        int textleft = metric.widthPixels*14 / default_width;
        int textright = metric.widthPixels*20 / default_width;
        int unametop = metric.heightPixels*22 / default_height;
        int pwdtop = metric.heightPixels*124 / default_height;
        // As in landView, sp comes from the height but offsets QQ horizontally. At 2368 high, sp
        // is 80 and spBtnTop is 40.
        int sp = metric.heightPixels*40 / default_height;  
        int spBtnTop = metric.heightPixels*20 / default_height;

        RegsignUpBtn.getLayoutParams().width = metric.widthPixels * 308 / default_width;
        RegsignUpBtn.getLayoutParams().height = metric.heightPixels * 82 / default_height;
        // At 1440x2368, sign-in is 412 wide and the form is 1108. Sign-in's right margin becomes
        // 1108-412-48 = 648, and sign-up's left margin becomes 1108-616-48 = 444.
        RegsignInBtn.getLayoutParams().width = metric.widthPixels * 206 / default_width;
        RegsignInBtn.getLayoutParams().height = metric.heightPixels * 82 / default_height;
        
        RegForm.getLayoutParams().width = metric.widthPixels * 554 / default_width;
        RegForm.getLayoutParams().height = metric.heightPixels * 350 / default_height;
        
        RegeditUsername.getLayoutParams().width = metric.widthPixels * 514 / default_width;
        RegeditUsername.getLayoutParams().height = metric.heightPixels * 88 / default_height;
        // Text is 18 pixels on a 720-wide screen and 36 on a 1440-wide one.
        RegeditUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, metric.widthPixels * 18 / default_width);
        
        RegeditPassword.getLayoutParams().width = metric.widthPixels * 514 / default_width;
        RegeditPassword.getLayoutParams().height = metric.heightPixels * 88 / default_height; 
        RegeditPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, metric.widthPixels * 18 / default_width);

        RegbtnQQLogin.getLayoutParams().width = metric.widthPixels * 449 / default_width;
        RegbtnQQLogin.getLayoutParams().height = metric.heightPixels * 76 / default_height;

        RegbtnSinaLogin.getLayoutParams().width = metric.widthPixels * 267 / default_width;
        RegbtnSinaLogin.getLayoutParams().height = metric.heightPixels * 81 / default_height;

        // At 1440 wide these buttons are 534 wide, so Google's left margin is 534+28+48 = 610.
        btnFacebook.getLayoutParams().width = metric.widthPixels * 267 / default_width;
        btnFacebook.getLayoutParams().height = metric.heightPixels * 81 / default_height;

        btnGoogle.getLayoutParams().width = metric.widthPixels * 267 / default_width;
        btnGoogle.getLayoutParams().height = metric.heightPixels * 81 / default_height;
        
        ((MarginLayoutParams) RegsignInBtn.getLayoutParams()).leftMargin = btnright;
        ((MarginLayoutParams) RegsignInBtn.getLayoutParams()).topMargin = btntop;
        ((MarginLayoutParams) RegsignInBtn.getLayoutParams()).rightMargin = RegForm.getLayoutParams().width - RegsignInBtn.getLayoutParams().width - btnright;
        
        ((MarginLayoutParams) RegsignUpBtn.getLayoutParams()).leftMargin = RegForm.getLayoutParams().width - RegsignUpBtn.getLayoutParams().width - btnright;
        ((MarginLayoutParams) RegsignUpBtn.getLayoutParams()).topMargin = btntop;
        ((MarginLayoutParams) RegsignUpBtn.getLayoutParams()).rightMargin = btnright;

        ((MarginLayoutParams) RegForm.getLayoutParams()).leftMargin = formLeft;
        
        ((MarginLayoutParams) RegeditUsername.getLayoutParams()).topMargin = unametop;
        ((MarginLayoutParams) RegeditUsername.getLayoutParams()).leftMargin = textleft;
        ((MarginLayoutParams) RegeditUsername.getLayoutParams()).rightMargin = textright;
        
        ((MarginLayoutParams) RegeditPassword.getLayoutParams()).topMargin = pwdtop;
        ((MarginLayoutParams) RegeditPassword.getLayoutParams()).leftMargin = textleft;
        ((MarginLayoutParams) RegeditPassword.getLayoutParams()).rightMargin = textright;     
        
        ((MarginLayoutParams) btnFacebook.getLayoutParams()).leftMargin = formLeft;
        ((MarginLayoutParams) btnFacebook.getLayoutParams()).topMargin = spBtnTop;

        ((MarginLayoutParams) btnGoogle.getLayoutParams()).leftMargin = btnGoogle.getLayoutParams().width + formLeft + btnright;
        ((MarginLayoutParams) btnGoogle.getLayoutParams()).topMargin = spBtnTop;
        
        ((MarginLayoutParams) RegbtnQQLogin.getLayoutParams()).leftMargin = formLeft+sp;
        ((MarginLayoutParams) RegbtnQQLogin.getLayoutParams()).topMargin = spBtnTop;
        
        ((MarginLayoutParams) RegbtnSinaLogin.getLayoutParams()).leftMargin = RegbtnSinaLogin.getLayoutParams().width + formLeft + btnright;
        ((MarginLayoutParams) RegbtnSinaLogin.getLayoutParams()).topMargin = spBtnTop;
        
    }

}
