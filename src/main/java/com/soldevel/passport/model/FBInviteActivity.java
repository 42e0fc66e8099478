/*
 * Shows a Facebook app-request dialog once the active session is open, using the "title" and
 * "message" extras. When the dialog completes, it collects the recipient ids, uploads them through
 * FacebookHelper.upload("invite", ...) and finishes. Every outcome finishes the activity: error,
 * cancel, a sent request, a closed session or a failed show. The dialog callback finishes via
 * CometOptions.InviteActivity, so it closes whichever activity last claimed that field.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;

public class FBInviteActivity extends Activity {
	WebDialog requestsDialog = null;
	private TextView mTView;
	private View mRootView;

	  public static long lastClick = 0;        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both fields point at this activity, and the dialog builder and completion listener below
		// read them instead of `this`.
		CometOptions.appActivity = this;
		CometOptions.InviteActivity = this;
		setContentView(getIdentifier("activity_txwy_passport_fbdialog", "layout"));
		
		FacebookHelper.model().onCreate(this, savedInstanceState);
		
		// Open the active Facebook session; the request dialog is shown once it is opened
		 Session.openActiveSession(this, true, new Session.StatusCallback() {        
		   // callback当通过session状态变化
		   @Override        
		   public void call(Session session, SessionState state, Exception exception) {          
		   // Runs on each session state change. An opened session builds and shows a new dialog, a
		   // closed session finishes the activity, and any other state does nothing.
		   if (session.isOpened()) {         
				Bundle params = new Bundle();
				Intent intent = getIntent();
				// The intent extras must exist, or reading "title" throws here inside the
				// callback.
				Bundle bundle = intent.getExtras();		
				final String title = bundle.getString("title");
			    final String message = bundle.getString("message");
			    params.putString("title", title);
			    params.putString("message", message);
				Log.e("testenter", "true2");
				
		   requestsDialog = (new WebDialog.RequestsDialogBuilder(CometOptions.appActivity,
				   Session.getActiveSession(),
				   params))
				   .build();
		   
         requestsDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {

             @Override 
             public void onComplete(Bundle values,
                     FacebookException error) {
                 // A user cancel and any other error are handled the same way: logged, then
                 // finished.
                 if (error != null) {
                     if (error instanceof FacebookOperationCanceledException) {
                         Log.e("Request failed", "");
                         CometOptions.InviteActivity.finish();
                     } else {
                         Log.e("Request error", "");
                         CometOptions.InviteActivity.finish();
                     }
                 } else {
                     // A missing request id means the dialog closed without sending anything.
                     final String requestId = values.getString("request");
                     Log.e("Request sent", values.toString()); 
                     if (requestId != null) {
                    	 int i = 0;
                    	 ArrayList<String> Friendsid = new ArrayList<String>();
                    	 String str = "";
                    	 // Reads "to[0]", "to[1]", ... until a key is absent, skipping empty
                    	 // values. For example, with to[0]="11", to[1]="22" and no to[2], the list
                    	 // is [11, 22] and the loop stops with i at 3.
                    	 do{
                    		 str = values.getString("to[" + i + "]");
                    		 if(str != null && !TextUtils.isEmpty(str)){
                        		 Friendsid.add(str);
                    		 }                    		 
                    		 i++;
                    	 }while(str != null);                    	
                         Log.e("Request to", Friendsid.toString());
                         FacebookHelper.upload("invite" , Friendsid);
                         CometOptions.InviteActivity.finish();
                     } else {
                         Log.e("Request cancelled", "");
                         CometOptions.InviteActivity.finish();
                     }
                 }   
             }
         });
         // If show() throws, the activity is finished instead of staying on an empty screen.
         try{
      	   requestsDialog.show();	   
     }catch(Exception e){
     	e.printStackTrace();
     	finish();
     }
         
		   } else if (session.isClosed()) {
			   finish();
		   }
		   }   
		     });
		 
		
	}
	@Override  
	protected void onStart() {  
	  super.onStart();  
	}  
	@Override  
	public void onStop() {  
	  super.onStop();  
	  FacebookHelper.model().onStop();  
	  // `requestsDialog` stays null until the session has opened, hence the check before
	  // dismissing.
	  if(requestsDialog!=null){
	   requestsDialog.dismiss();
	  }
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The result is forwarded so that a login started by openActiveSession with its login UI
	    // can finish and trigger the status callback above.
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
