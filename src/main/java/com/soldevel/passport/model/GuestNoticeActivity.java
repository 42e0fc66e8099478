/*
 * Shows a full-screen notice that lets a guest either bind the account now or put it off, sizing
 * the notice image and both buttons from the display at creation. On each resume it records itself
 * in CometOptions, including the GuestNoticeActivity field that GuestBindActivity reads to choose
 * its bind type and to finish this screen. Both buttons share one three-second throttle: bind
 * calls CometPassport.guestUpgrade with the sign-in delegate from PassportHelper, and later runs
 * the login callback before finishing the recorded notice screen. Lifecycle events go to
 * FacebookHelper, and activity results it does not claim go to GoogleHelper.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class GuestNoticeActivity extends Activity {

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered in onResume, so the references are set only once the screen is in the
        // foreground and are set again each time it returns there.
        CometOptions.appActivity = this;
        CometOptions.regActivity = this;
        CometOptions.GuestNoticeActivity = this;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to precede setContentView, since window features cannot be requested once content is
        // set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getIdentifier("activity_txwy_passport_guestnotice", "layout"));
        FrameLayout layout = (FrameLayout)findView("mainLayout", "id");

        resetView();

        FacebookHelper.model().onCreate(this, savedInstanceState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the Facebook helper reports the result as handled, GoogleHelper is skipped.
        if(FacebookHelper.model().onActivityResult(this, requestCode, resultCode, data))
        {
            return ;
        }

        GoogleHelper.onActivityResult(this, requestCode, resultCode, data);
    }
    
    @Override
    protected void onStart()
    {
        CometOptions.appActivity = this;

        super.onStart();
        // Only a positive logo id replaces the image from the layout.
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

    public void onBindClick(View sender) {
        if (checkLastClickTime()) {
            // This screen is not finished here; GuestBindActivity's bind and close handlers finish
            // it through the reference recorded in CometOptions.
            CometPassport.model().guestUpgrade(this, PassportHelper.model(this).m_signin_delegete);
        }
    }

    public void onLaterClick(View sender) {
        if (checkLastClickTime()) {
            // The callback runs before the recorded notice screen, which onResume set to this
            // activity, is finished.
            CometPassport.model().loginCallback(this);
            CometOptions.GuestNoticeActivity.finish();
        }
    }

    private int getIdentifier(String name, String defType) {
        return getApplicationContext().getResources().getIdentifier(name, defType, getPackageName());
    }

    private View findView(String name, String defType) {
        return findViewById(getIdentifier(name, defType));
    }

    /**
     * Separate from the field in GuestBindActivity, so the two screens throttle independently; it
     * holds whole seconds.
     */
    public static long lastClick = 0;

    /**
     * Accepts a press only when its whole-second time is at least 3 above lastClick, e.g. 100 then
     * 103 is accepted and 100 then 102 is not; a rejected press leaves lastClick unchanged.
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
    private void resetView(){
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Equal width and height fall through to portView.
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
        int default_width = 1008;
        int default_height = 756;
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        Button btnBind = (Button)findView("btnBind","id");
        Button btnLater = (Button)findView("btnLater","id");
        ImageView imageNotice = (ImageView)findView("imageNotice","id");

        // Landscape puts btnLater at the top offset and btnBind one button height lower; at 1920
        // by 1080, top is 1080*40/756 = 57 and the height 1080*79/756 = 112, so btnBind's top
        // margin is 169. The notice image keeps its layout margin here.
        int left = metric.widthPixels*270/default_width;
        int top = metric.heightPixels * 40/default_height;
        btnBind.getLayoutParams().width = metric.widthPixels * 332/default_width;
        btnBind.getLayoutParams().height = metric.heightPixels * 79/default_height;
        btnLater.getLayoutParams().width = metric.widthPixels * 332/default_width;
        btnLater.getLayoutParams().height = metric.heightPixels * 79/default_height;
        imageNotice.getLayoutParams().width = metric.widthPixels * 553/default_width;
        imageNotice.getLayoutParams().height = metric.heightPixels * 220/default_height;
        ((ViewGroup.MarginLayoutParams) btnBind.getLayoutParams()).leftMargin = left;
        ((ViewGroup.MarginLayoutParams) btnBind.getLayoutParams()).topMargin = top+btnLater.getLayoutParams().height;
        ((ViewGroup.MarginLayoutParams) btnLater.getLayoutParams()).leftMargin = left;
        ((ViewGroup.MarginLayoutParams) btnLater.getLayoutParams()).topMargin = top;

    }
    private void  portView(){
        int default_width = 720;
        int default_height = 1184;
        Log.e("port", "go");
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        Button btnBind = (Button)findView("btnBind","id");
        Button btnLater = (Button)findView("btnLater","id");
        ImageView imageNotice = (ImageView)findView("imageNotice","id");

        // Portrait gives the image a top margin of top and btnBind a top margin of top plus the
        // image height minus btnTop; at 1080 by 1920 that is 681 + 356 - 64 = 973.
        int left = metric.widthPixels*65/default_width;
        int top = metric.heightPixels * 420/default_height;
        int btnTop = metric.heightPixels * 40/default_height;
        btnBind.getLayoutParams().width = metric.widthPixels * 332/default_width;
        btnBind.getLayoutParams().height = metric.heightPixels * 79/default_height;
        btnLater.getLayoutParams().width = metric.widthPixels * 332/default_width;
        btnLater.getLayoutParams().height = metric.heightPixels * 79/default_height;
        imageNotice.getLayoutParams().width = metric.widthPixels * 553/default_width;
        imageNotice.getLayoutParams().height = metric.heightPixels * 220/default_height;
        ((ViewGroup.MarginLayoutParams) imageNotice.getLayoutParams()).topMargin = top;
        ((ViewGroup.MarginLayoutParams) btnBind.getLayoutParams()).leftMargin = left;
        ((ViewGroup.MarginLayoutParams) btnBind.getLayoutParams()).topMargin = top+imageNotice.getLayoutParams().height - btnTop;
        ((ViewGroup.MarginLayoutParams) btnLater.getLayoutParams()).leftMargin = left;
        ((ViewGroup.MarginLayoutParams) btnLater.getLayoutParams()).topMargin = btnTop;

    }
}
