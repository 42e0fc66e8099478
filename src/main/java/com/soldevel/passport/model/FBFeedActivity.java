/*
 * A full-screen activity that runs one Facebook share, or opens a reply screen, chosen by the
 * "type" intent extra. The URL, image and tags come from the PassportHelper model. In onCreate it
 * registers itself as both appActivity and InviteActivity, so other helpers act on this screen. It
 * forwards lifecycle events to FacebookHelper, and activity results to the active Facebook
 * Session.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;

public class FBFeedActivity extends Activity {
	WebDialog requestsDialog = null;
	private TextView mTView;
	private View mRootView;
	public static long lastClick = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting appActivity before anything else means preference and option helpers called
		// below use this activity as their Context.
		CometOptions.appActivity = this;
		CometOptions.InviteActivity = this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout is looked up by name at runtime through getIdentifier rather than through a
		// generated R constant.
		setContentView(getIdentifier("activity_txwy_passport_fbdialog", "layout"));
		Intent intent = getIntent();
		// The intent must carry extras that include "type"; without them, the equals calls below
		// throw.
		Bundle bundle = intent.getExtras();
		
		final String type = bundle.getString("type");
	    final String message = bundle.getString("message");
		
		// FacebookHelper is initialized with the saved state before any of the share calls below.
		FacebookHelper.model().onCreate(this, savedInstanceState);
		
		if(type.equals("tags")){
		    	FacebookHelper.model().feedWithImageAndTags(this ,PassportHelper.model(this).m_url , message,PassportHelper.model(this).m_image , PassportHelper.model(this).m_tags );
		    	
		    } else if(type.equals("image")){
		    	// Only the image branch calls doLogin before posting. An unrecognized type does
		    	// nothing, and the activity stays open.
		    	FacebookHelper.model().doLogin(this);
		    	FacebookHelper.model().feedWithImage(this ,PassportHelper.model(this).m_url , message, PassportHelper.model(this).m_image);
		    	
		    }else if(type.equals("feed")){
		    	FacebookHelper.model().feed(this ,PassportHelper.model(this).m_url , message);
		    }else if(type.equals("Reply")){
		  	  // These are read straight from the intent, not from the PassportHelper model used by
		  	  // the other branches.
		  	  final String tip = intent.getStringExtra("tip");
		  	  final String url = intent.getStringExtra("url");
		  	  CometPassport.model().showReply(this , tip , url);
		    }
		
		
	}
	@Override  
	protected void onStart() {  
	  super.onStart();  
	}  
	@Override  
	public void onStop() {  
	  super.onStop();  
	  FacebookHelper.model().onStop();  
	 
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Passes the result on so that a login started from this screen can complete its session.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	@Override  
	protected void onSaveInstanceState(Bundle outState) {  
	  super.onSaveInstanceState(outState);  
	  FacebookHelper.model().onSaveInstanceState(outState);  
	 
	}  

	
	private View findView(String name, String type){
		return findViewById(getIdentifier(name, type));
	}
	/**
	 * Resources.getIdentifier returns 0 when no resource with that name and type exists.
	 */
	private int getIdentifier(String name, String type){
		Context context = getApplicationContext();
		return context.getResources().getIdentifier(name, 
				type, getPackageName());
	}
	private void setupViews(){		
		mRootView			= findView("activity_txwy_passport_web", "id");
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
}
