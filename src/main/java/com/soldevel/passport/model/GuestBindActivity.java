/*
 * Shows a full-screen form where a guest account is given a username and password, sizing the
 * form's controls from the display at creation. Control enters through onGuestBindClick, which
 * throttles taps, checks both fields, picks the bind type from whether a GuestNoticeActivity is
 * recorded in CometOptions, and hands off to CometPassport.guestBind. The class registers itself
 * in the shared CometOptions fields from its constructor, so other screens can reach it before
 * onCreate runs. Lifecycle and activity-result events go to FacebookHelper, and results it does
 * not claim go to GoogleHelper.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class GuestBindActivity extends Activity {

    public GuestBindActivity(){
        // Runs when the framework creates the activity, before onCreate, so all three static
        // references point here as soon as the object exists; onStart later refreshes only
        // appActivity.
        CometOptions.appActivity = this;
        CometOptions.regActivity = this;
        CometOptions.GuestBindActivity = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because the platform rejects window features
        // requested after content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout is looked up by name at runtime through getIdentifier rather than through a
        // generated resource constant.
        setContentView(getIdentifier("activity_txwy_passport_guestbind", "layout"));
        FrameLayout layout = (FrameLayout)findView("mainLayout", "id");

        // Tapping the bare background hides the soft keyboard for this window.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
            }
        });

        // Sizes come from the display as it is during onCreate, and resetView is called only from
        // here.
        resetView();

        // Runs after the content is set up; the methods below pass each later lifecycle event of
        // this activity to the same helper.
        FacebookHelper.model().onCreate(this, savedInstanceState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A true result means the Facebook helper consumed the result, so GoogleHelper never sees
        // it.
        if(FacebookHelper.model().onActivityResult(this, requestCode, resultCode, data))
        {
            return ;
        }

        GoogleHelper.onActivityResult(this, requestCode, resultCode, data);
    }
    @Override
    protected void onStart()
    {
        // Set again on every start, so appActivity points back here after another screen that set
        // it, such as GuestNoticeActivity, is left.
        CometOptions.appActivity = this;
        super.onStart();

        // For old-game app ids other than the four listed, the username is filled in from the
        // stored preferences and locked, so only the password can be typed; because this runs on
        // every start, the stored name replaces anything typed earlier.
        if(CometPassport.isOldGame(PassportHelper.model(this).m_appid) &&
                !PassportHelper.model(this).m_appid.equals("130014") &&
                !PassportHelper.model(this).m_appid.equals("130016") &&
                !PassportHelper.model(this).m_appid.equals("130017") &&
                !PassportHelper.model(this).m_appid.equals("130018")){
            ((EditText) findView("RegeditUsername", "id")).setText(CometPreferences.getUsername());
            ((EditText) findView("RegeditUsername", "id")).setEnabled(false);
        }

        // A logo id of zero or less keeps the image from the layout.
        if(CometOptions.logoSrcId > 0)
        {
            ImageView logo = (ImageView) findView("imageLogo", "id");

            logo.setImageDrawable(getResources().getDrawable(CometOptions.logoSrcId));
        }

        FacebookHelper.model().onStart();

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
     * With no notice screen recorded, closing only finishes this one; otherwise the notice screen
     * and this one are both finished and then the login callback runs with this activity.
     */
    public void onCloseClick(View sender) {
        if (CometOptions.GuestNoticeActivity == null){
            finish();
        }else {
            CometOptions.GuestNoticeActivity.finish();
            finish();
            CometPassport.model().loginCallback(this);
        }
    }

    public void onGuestBindClick(View sender) {

        // The throttle is checked before the fields are read, so a tap rejected for an empty field
        // still starts the three-second window.
        if (checkLastClickTime()) {
            EditText username = (EditText)findView("RegeditUsername", "id");
            EditText password = (EditText)findView("RegeditPassword", "id");

            // Username is checked before password, so only the first empty field gets focus and a
            // message.
            if (username.getText().length() == 0) {
                username.setFocusable(true);
                username.requestFocus();
                NotifyWnd.show(getString(getIdentifier("MSG_INPUT_USERNAME", "string")));
            } else if (password.getText().length() == 0) {
                password.setFocusable(true);
                password.requestFocus();
                NotifyWnd.show(getString(getIdentifier("MSG_INPUT_PASSWORD", "string")));
            } else {
                // When this screen was reached from the notice screen, the type becomes inside and
                // the notice screen is finished first; otherwise it stays guestupgrade.
                String type = "guestupgrade";

                if (CometOptions.GuestNoticeActivity != null){
                    type = "inside";
                    CometOptions.GuestNoticeActivity.finish();
                }

                CometPassport.model().guestBind(username.getText().toString(), password.getText().toString(), type);
            }
        }
    }

    /**
     * Resolves a resource by name in this app's package; the lookup returns 0 when no such
     * resource exists, and findView then yields null.
     */
    private int getIdentifier(String name, String defType) {
        return getApplicationContext().getResources().getIdentifier(name, defType, getPackageName());
    }

    private View findView(String name, String defType) {
        return findViewById(getIdentifier(name, defType));
    }

    /**
     * Static, so every instance of this class shares it; it holds whole seconds, not milliseconds.
     */
    public static long lastClick = 0;

    /**
     * Allows a click only when at least three whole seconds have passed since the last allowed
     * one, e.g. last at 100 s, a tap at 102.9 s truncates to 102, the difference 2 is under 3, so
     * it returns false and lastClick stays 100.
     */
    private boolean checkLastClickTime() {
        long time = System.currentTimeMillis();
        time = time/1000;

        if ((time - lastClick) < 3) {
            return false;
        }
        lastClick = time;
        return true;
    }
    /**
     * Only a display strictly wider than tall takes the landscape sizes; a square display takes
     * the portrait branch.
     */
    private void resetView(){
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        if(metric.widthPixels>metric.heightPixels)
        {
            landView();
        }
        else
        {
            portView();
        }
    }
    private void landView(){
        // Every size here is display pixels times a design value divided by this 1008 by 756
        // reference, multiplying first so integer division truncates once, e.g. a 1920-pixel width
        // gives regFormleft 1920*270/1008 = 514.
        int default_width = 1008;
        int default_height = 756;
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        Button RegsignUpBtn = (Button)findView("RegsignUpBtn","id");
        Button CancelBtn = (Button)findView("CancelBtn","id");
        EditText RegeditPassword = (EditText)findView("RegeditPassword","id");
        EditText RegeditUsername = (EditText)findView("RegeditUsername","id");
        RelativeLayout RegForm = (RelativeLayout)findView("RegForm","id");
        ImageView img = (ImageView)findView("imageViewBack", "id");
        Drawable drawable = img.getDrawable();
        // The background scales from a 3408 by 2556 reference by the larger of the two ratios, so
        // it covers the whole screen and overflows on the other side; at 1920 by 1080 the ratios
        // are about 0.563 and 0.423, giving 1920 by 1440.
        float backgroud_width_per = (float)metric.widthPixels/3408;
        float backgroud_height_per = (float)metric.heightPixels/2556;
        if(backgroud_height_per>backgroud_width_per){
            img.getLayoutParams().width = (int)(3408.0F * backgroud_height_per);//设置所占宽度
            img.getLayoutParams().height = (int)(2556.0F * backgroud_height_per);
        }else{
            img.getLayoutParams().width = (int)(3408.0F * backgroud_width_per);//设置所占宽度
            img.getLayoutParams().height = (int)(2556.0F * backgroud_width_per);
        }
        int regFormleft = metric.widthPixels*270/default_width;
        int btntop = metric.heightPixels * 245/default_height;
        int btnSpacing = metric.widthPixels * 125/default_height;
        int btnright = metric.widthPixels * 24/default_width;
        int textleft = metric.widthPixels * 14/default_width;
        int textright = metric.widthPixels * 20/default_width;
        int unametop = metric.heightPixels * 24/default_height;
        int pwdtop = metric.heightPixels * 130/default_height;
        // Widths are set before the margins because the margins read the form and sign-up widths
        // back from the layout params; at 1920 wide the form is 1055, the button 586 and btnright
        // 45, so the button's left margin is 1055 - 586 - 45 = 424.
        RegsignUpBtn.getLayoutParams().width = metric.widthPixels * 308/default_width;
        RegsignUpBtn.getLayoutParams().height = metric.heightPixels * 92/default_height;
        CancelBtn.getLayoutParams().width = metric.widthPixels * 172/default_width;
        CancelBtn.getLayoutParams().height = metric.heightPixels * 92/default_height;
        RegForm.getLayoutParams().width = metric.widthPixels * 554/default_width;
        RegForm.getLayoutParams().height = metric.heightPixels * 350/default_height;
        RegeditUsername.getLayoutParams().width = metric.widthPixels * 514/default_width;
        RegeditUsername.getLayoutParams().height = metric.heightPixels * 88/default_height;
        // The text size is in screen pixels, so text grows with screen width. On a 1008-pixel-wide
        // screen it is 16.
        RegeditUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, metric.widthPixels * 16/default_width);
        RegeditPassword.getLayoutParams().width = metric.widthPixels * 514/default_width;
        RegeditPassword.getLayoutParams().height = metric.heightPixels * 88/default_height;
        RegeditPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, metric.widthPixels * 16/default_width);
        ((ViewGroup.MarginLayoutParams) RegsignUpBtn.getLayoutParams()).leftMargin = RegForm.getLayoutParams().width-RegsignUpBtn.getLayoutParams().width-btnright;
        ((ViewGroup.MarginLayoutParams) RegsignUpBtn.getLayoutParams()).topMargin = btntop;
        ((ViewGroup.MarginLayoutParams) RegsignUpBtn.getLayoutParams()).rightMargin = btnright;
        ((ViewGroup.MarginLayoutParams) CancelBtn.getLayoutParams()).leftMargin = btnright;
        ((ViewGroup.MarginLayoutParams) CancelBtn.getLayoutParams()).topMargin = btntop;
        ((ViewGroup.MarginLayoutParams) CancelBtn.getLayoutParams()).rightMargin = RegForm.getLayoutParams().width-RegsignUpBtn.getLayoutParams().width-btnright;
        ((ViewGroup.MarginLayoutParams) RegForm.getLayoutParams()).leftMargin = regFormleft;
        ((ViewGroup.MarginLayoutParams) RegeditUsername.getLayoutParams()).topMargin = unametop;
        ((ViewGroup.MarginLayoutParams) RegeditUsername.getLayoutParams()).leftMargin = textleft;
        ((ViewGroup.MarginLayoutParams) RegeditUsername.getLayoutParams()).rightMargin = textright;
        ((ViewGroup.MarginLayoutParams) RegeditPassword.getLayoutParams()).topMargin = pwdtop;
        ((ViewGroup.MarginLayoutParams) RegeditPassword.getLayoutParams()).leftMargin = textleft;
        ((ViewGroup.MarginLayoutParams) RegeditPassword.getLayoutParams()).rightMargin = textright;



        // Logs the display size and the background drawable's intrinsic size at error level; the
        // drawable is read only for this logging.
        Log.e("MainActivity", "Bounds. = " +metric.heightPixels);
        Log.e("MainActivity", "Bounds.getIntrinsicHeight = " +drawable.getIntrinsicHeight());
        Log.e("MainActivity", "Bounds.getIntrinsicWidth =  "+drawable.getIntrinsicWidth());

        Log.e("MainActivity", "Bounds.getIntrinsicWidth = " +metric.widthPixels);
        Log.e("MainActivity", "Bounds.getIntrinsicWidth = " +metric.heightPixels);

    }
    private void  portView(){
        // Portrait scales from a 720 by 1184 reference by the same multiply-then-divide rule and
        // leaves the background image at its layout size; at 1080 by 1920 the form is 1080*554/720
        // = 831 wide and the text 1080*18/720 = 27 px.
        int default_width = 720;
        int default_height = 1184;
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        Button RegsignUpBtn = (Button)findView("RegsignUpBtn","id");
        Button CancelBtn = (Button)findView("CancelBtn","id");
        EditText RegeditPassword = (EditText)findView("RegeditPassword","id");
        EditText RegeditUsername = (EditText)findView("RegeditUsername","id");
        RelativeLayout RegForm = (RelativeLayout)findView("RegForm","id");
        int formLeft = metric.widthPixels*14/default_width;
        int btntop = metric.heightPixels * 245/default_height;
        int btnright = metric.widthPixels * 24/default_width;
        int textleft = metric.widthPixels * 14/default_width;
        int textright = metric.widthPixels * 20/default_width;
        int unametop = metric.heightPixels * 22/default_height;
        int pwdtop = metric.heightPixels * 124/default_height;
        int btnSpacing = metric.heightPixels * 20/default_height;
        RegsignUpBtn.getLayoutParams().width = metric.widthPixels * 308/default_width;
        RegsignUpBtn.getLayoutParams().height = metric.heightPixels * 82/default_height;
        CancelBtn.getLayoutParams().width = metric.widthPixels * 192/default_width;
        CancelBtn.getLayoutParams().height = metric.heightPixels * 82/default_height;
        RegForm.getLayoutParams().width = metric.widthPixels * 554/default_width;
        RegForm.getLayoutParams().height = metric.heightPixels * 350/default_height;
        RegeditUsername.getLayoutParams().width = metric.widthPixels * 514/default_width;
        RegeditUsername.getLayoutParams().height = metric.heightPixels * 88/default_height;
        RegeditUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, metric.widthPixels * 18/default_width);
        RegeditPassword.getLayoutParams().width = metric.widthPixels * 514/default_width;
        RegeditPassword.getLayoutParams().height = metric.heightPixels * 88/default_height;
        RegeditPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, metric.widthPixels * 18/default_width);
        ((ViewGroup.MarginLayoutParams) RegsignUpBtn.getLayoutParams()).leftMargin = RegForm.getLayoutParams().width-RegsignUpBtn.getLayoutParams().width-btnright;
        ((ViewGroup.MarginLayoutParams) RegsignUpBtn.getLayoutParams()).topMargin = btntop;
        ((ViewGroup.MarginLayoutParams) RegsignUpBtn.getLayoutParams()).rightMargin = btnright;
        ((ViewGroup.MarginLayoutParams) CancelBtn.getLayoutParams()).leftMargin = btnright;
        ((ViewGroup.MarginLayoutParams) CancelBtn.getLayoutParams()).topMargin = btntop;
        ((ViewGroup.MarginLayoutParams) CancelBtn.getLayoutParams()).rightMargin = RegForm.getLayoutParams().width-RegsignUpBtn.getLayoutParams().width-btnright;
        ((ViewGroup.MarginLayoutParams) RegForm.getLayoutParams()).leftMargin = formLeft;
        ((ViewGroup.MarginLayoutParams) RegeditUsername.getLayoutParams()).topMargin = unametop;
        ((ViewGroup.MarginLayoutParams) RegeditUsername.getLayoutParams()).leftMargin = textleft;
        ((ViewGroup.MarginLayoutParams) RegeditUsername.getLayoutParams()).rightMargin = textright;
        ((ViewGroup.MarginLayoutParams) RegeditPassword.getLayoutParams()).topMargin = pwdtop;
        ((ViewGroup.MarginLayoutParams) RegeditPassword.getLayoutParams()).leftMargin = textleft;
        ((ViewGroup.MarginLayoutParams) RegeditPassword.getLayoutParams()).rightMargin = textright;

    }
}
