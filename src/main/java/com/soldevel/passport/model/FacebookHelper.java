/*
 * Connects the app's passport login, sharing and analytics to the Facebook SDK session. The shared
 * instance from model() wraps the SDK's active Session. onCreate must run first: it creates or
 * restores that session and the status callback that onStart, onStop and doLogin pass to the SDK.
 * When the session opens, the callback fetches the user's profile and signs in with the Facebook
 * id and token. The feed methods open the session, post to the Graph API, then finish
 * CometOptions.InviteActivity and report "success" or the error text to PassportHelper's
 * m_feed_delegete on the UI thread.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.soldevel.passport.sdk.SDKTxwyPassport;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper extends  Activity{

    /**
     * Shared instance that model() builds on first use with plain new, not through the Android
     * activity system; model() has no locking.
     */
    private  static FacebookHelper m_obj = null;
    public static FacebookHelper  model()
    {
    	if(m_obj!=null)return m_obj;
    	m_obj = new FacebookHelper();
    	return m_obj;
 
    }
    //注册Facebook回调
    private Session.StatusCallback statusCallback = null;
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
   
    /**
     * Reacts to every session state change, but only an opened session issues a "/me" request;
     * closed or failed states are ignored.
     */
    private class SessionStatusCallback implements  Session.StatusCallback {

        @Override
        public void call(Session session, SessionState sessionState, Exception e) {
        	 if(session.isOpened()){
        		 // Read here, outside the request callback, so the same token is passed to
        		 // signWithFbid once the profile arrives.
        		 String accessToken = session.getAccessToken();
        		 Request request =  	Request.newMeRequest(session,new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user, Response response) {
							// A failed request or a user with no id ends here, so no sign-in is
							// attempted.
							if (user == null|| user.getId() == null)
								return;
							JSONObject data = response.getGraphObject().getInnerJSONObject();
							 Log.e("login fb data", data.toString());
							 // The raw profile JSON and the name are stored on PassportHelper and
							 // the name saved to preferences, all before signWithFbid is called.
							 PassportHelper.model(CometOptions.appActivity).m_data = data;
							 
							 PassportHelper.model(CometOptions.appActivity).m_fb_name = user.getName();
							 CometPreferences.saveFacebookName(user.getName());
							String fbId = user.getId();
							CometPassport.model().signWithFbid(fbId, accessToken,CometOptions.appActivity);
						}
					});
				    // Runs the single request asynchronously; onCompleted fires later on the SDK's
				    // callback thread.
				    Request.executeBatchAsync(request);
        	 }
        }
      
      }



  /**
   * 登录分享
   */

    public void doLogin(Activity ctx) 
    {
    	// For this one app id, login goes through a web page instead: WebViewActivity opens the
    	// URL from getThirdURL("facebook") with request code 1.
    	if(PassportHelper.model(ctx).m_appid.equals("143514")){
            //打开浏览器方式
        	Intent intent = new Intent();
	    	intent.putExtra("url", CometPassport.model().getThirdURL("facebook"));
	    	intent.setClass(ctx, WebViewActivity.class);
	        ctx.startActivityForResult(intent,1) ;
    	}else if(isEnable()){
    		Session session = Session.getActiveSession();
    		// With no usable active session, a new one is built with the configured Facebook app
    		// id if it is non-empty, otherwise with Session(ctx).
    		if(session == null || session.getApplicationId() == null){
    			String appid = PassportHelper.model(ctx).m_fackbook_app_id;	
    			 if(appid!=null && appid.length() > 0)
    				 session = new Session.Builder(ctx).setApplicationId(appid).build();
    			 else
    				 session = new Session(ctx);
     		}
    	    // A session that is neither opened nor closed is opened for read here; any other
    	    // session goes through openActiveSession with the login UI allowed.
    	    if (!session.isOpened() && !session.isClosed()) 
    	    {    	    	
    	    	session.openForRead(new Session.OpenRequest(ctx)
                        .setCallback(statusCallback));
    	    } else {
    	        Session.openActiveSession(ctx, true, statusCallback);
    	    }
    	}
   
    }
   
    /**
     * Returns true when every element of subset is in superset, and for an empty subset. For
     * example, ["a"] against ["a","b"] gives true, while ["a","c"] gives false at "c".
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
    /**
     * 顶级接口一: 系统生命周期函数
     */

    //初始化生命周期
   public void onCreate(Activity ctx, Bundle savedInstanceState) {	
    	// Stored globally so later callbacks and the static upload method can reach an Activity
    	// without taking one as a parameter.
    	CometOptions.appActivity = ctx;
    	if(isEnable())
    	{
	    	Session session=null;
	    	statusCallback =  new SessionStatusCallback();
    		session = Session.getActiveSession();
	        // Only when no session is active yet: restore one from the saved Bundle if present,
	        // else build a fresh one as doLogin does, then make it the active session.
	        if (session == null) {
	            if (savedInstanceState != null) {
	            	session = Session.restoreSession(ctx, null, statusCallback,savedInstanceState);	            	
	            }
	            if (session == null) {
	            	String appid = PassportHelper.model(ctx).m_fackbook_app_id;	
		    		
		    		 if(appid!=null && appid.length() > 0)
		    	          session = new Session.Builder(ctx).setApplicationId(appid).build();
		    		 else
		    			 session = new Session(ctx);
	            }
	            Session.setActiveSession(session);	   	            
	            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
	            }
	            //设置facebook的session给通用模块
	            PassportHelper.model(ctx).fbsession = session;
	        }
    	}
    }
  
    /**
     * Hands the result to the active session so the SDK can finish a login flow; returns false
     * when Facebook is disabled or there is no session, telling the caller the result was not
     * consumed.
     */
    public boolean onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data) {
    	if(isEnable() && Session.getActiveSession()!=null ){
    		return Session.getActiveSession().onActivityResult(ctx, requestCode, resultCode, data);
    	}else{
    		return false;
    	}
    } 
    
    
    //保存用户数据
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Writes the active session's state into outState so onCreate can restore it through
    	// Session.restoreSession.
    	if(isEnable()){
    		Session session = Session.getActiveSession();
    		Session.saveSession(session, outState);
    	}
    }
   
    								/** 顶级接口二: 调度接口*/  
    public  static void showinvite(Activity ctx,String title,String message){
       	Intent intent = new Intent(ctx, FBInviteActivity.class);
	    intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.setClass(ctx, FBInviteActivity.class);
        ctx.startActivityForResult(intent,1) ;	     
    }
    
    /**
     * The reward delegate and server id are stored on PassportHelper before SNSRewardsActivity
     * starts; the server id is also sent as the "svrId" extra.
     */
    public static void showgift(Activity ctx,String svrID,SDKTxwyPassport.snsRewardsDelegete m_delegete){
    	PassportHelper.model(ctx).m_snsrewards_delegete = m_delegete;
    	PassportHelper.model(ctx).m_rewards_svrID = svrID;
       	Intent intent = new Intent(ctx, SNSRewardsActivity.class);
        intent.putExtra("svrId", svrID);
        intent.setClass(ctx, SNSRewardsActivity.class);
        ctx.startActivityForResult(intent,1) ;	     
    }  
    /**
     * setClass replaces the component given to the constructor, so FBFeedActivity is what starts;
     * only the message and type are passed as extras.
     */
    public static void showfeed(Activity ctx,URL link,String message,String type){
       	Intent intent = new Intent(ctx, FBInviteActivity.class);      
        intent.putExtra("message", message);
        intent.putExtra("type", type);
        intent.setClass(ctx, FBFeedActivity.class);
        ctx.startActivityForResult(intent, 1);
    }
    


/**
 * Stores the activity in the static PassportHelper.DeepAct.
 */
public static void passinfo(Activity aty)
{
	PassportHelper.DeepAct = aty;
}
	/** 顶级接口三: 服务接口*/  
    
    // 注册成功
    public void  completedRegistration(Context ctx){
    	// Logs the SDK's complete-registration event under the configured Facebook app id.
    	if(isEnable()){
	    	String appId = PassportHelper.model(ctx).m_fackbook_app_id;
			AppEventsLogger logger = AppEventsLogger.newLogger(ctx, appId,null); 
			logger.logEvent("fb_mobile_complete_registration");
    	}
    }
    /**
	 * 上传firends 列表
	 */
    public static void upload(final String type , ArrayList<String> friendsIdList)
    {
    	// Uses the activity saved by onCreate, so onCreate must have run first.
    	final Activity ctx = CometOptions.appActivity;
    	if(model().isEnable()){
    	// Opening the active session may show the Facebook login UI; the friends request runs only
    	// once the callback sees an opened session.
    	Session.openActiveSession(ctx, true, new Session.StatusCallback()
    	{
            // callback when session changes state
            @Override
            public void call(final Session session, SessionState state, Exception exception) {

                if (session.isOpened()) 
                {
                Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() 
                {
	                @Override
	                public void onCompleted(List<GraphUser> users,Response response)
	                {
	                	if (users == null)    
	                		return;
	                	// Builds a comma-separated id list; for ids 11, 22 and 33 the result is
	                	// "11,22,33". An empty list sends nothing.
	                	if ( users != null && users.size() > 0) 
	                	{
	                		StringBuilder sb = new StringBuilder();
	                		for (int i = 0 ; i < users.size(); i++) {
	        	            	GraphUser user = users.get(i);
	        	            	// Only the last id gets no trailing comma.
	        	            	if(i == users.size() - 1)
	        	              		  sb.append(user.getId());
	        	            	else
	        	            		sb.append(user.getId() + ",");
	        	            }
	                		String fbString = sb.toString();	                
	                		CometPassport.model().SnsSyncFBF_Friends(type, fbString, false ,ctx);	                          
	                	}
	                }
                });
                request.executeAsync();
                }
            }
    	});
    }
    }


    /**
     * Posts the message and link to the user's wall through "/me/feed". The result goes to
     * m_feed_delegete, which must be set beforehand.
     */
    public void feed(final Activity ctx ,final URL link,final String message)
    {  
    	if(isEnable()){
		   	Session.openActiveSession(ctx, true, new Session.StatusCallback() { 
		            @Override
		            public void call(final Session session, SessionState state, Exception exception) {
		                if (session.isOpened()) 
		                {
		                	// Unregisters itself at once so later state changes, such as the one
		                	// caused by the permission request below, do not post again.
		                	session.removeCallback(this);
		                	// Asks for publish permission, then builds and sends the post right
		                	// away in the same call.
		                	Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(ctx,Arrays.asList("publish_actions"));
		                	session.requestNewPublishPermissions(npr);
		                	
		                	Bundle params = new Bundle();
		                    params.putString("message", message);
		                    params.putString("link",link.toString());
		                    Request request = new Request(session, "/me/feed", params , HttpMethod.POST, new Request.Callback() {
		                        @Override
		                        public void onCompleted(final Response response) {
		                        	Log.e("response2",response.toString());
		                        	if(response.getError() == null){
		                        	       // The callback is moved to the UI thread before it
		                        	       // finishes the invite activity and calls the delegate.
		                        	       runOnUiThread(new Runnable() {
		                        	        public void run() {
		                        	        	//等效于了消息机制
		                        	        	CometOptions.InviteActivity.finish();
		                        	        	PassportHelper.model(ctx).m_feed_delegete.txwyDidFeed("success");		                        	        	
		                        	       }
		                        	   });		                        		
		                        	}
		                        	else
		                        	{
		                        		runOnUiThread(new Runnable() {
		                        			public void run() {
		                        	        	CometOptions.InviteActivity.finish();
		                        	        	PassportHelper.model(ctx).m_feed_delegete.txwyDidFeed(response.getError().getErrorMessage());
		                        			}
		                        		});
		                        	}
		                        }
		                      });
		                	request.executeAsync();
		                      
		                }
		                else
		                {
		                	 Log.e("not open","ed");
		                }
		            }
		        });
    	}

		 
		
    }


    
    /**
     * Same flow as feed, but uploads the bitmap as "source" to "/me/photos" with the link and
     * message.
     */
    public void feedWithImage(final Activity ctx ,final URL link,final String message,final Bitmap image) 
    { 
    	if(isEnable()){
	    	Session.openActiveSession(ctx, true, new Session.StatusCallback() { 
	            @Override
	            public void call(final Session session, SessionState state, Exception exception) {
	                if (session.isOpened()) 
	                {
	                	session.removeCallback(this);
	                	Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(ctx,Arrays.asList("publish_actions"));
	                	session.requestNewPublishPermissions(npr);
	                	Bundle params = new Bundle();
	                    params.putString("link",link.toString());
	                    params.putString("message",message);
	                    params.putParcelable("source", image);
	                    Request request = new Request(session,"/me/photos",params,HttpMethod.POST, new Request.Callback() {					
	                        @Override
	                        public void onCompleted(final Response response) {
	                        	Log.e("feed image2",response.toString());
	                        	if(response.getError() == null){
	                        	       runOnUiThread(new Runnable() {
	                        	        public void run() {
	                        	        	//等效于了消息机制
	                        	        	CometOptions.InviteActivity.finish();
	                        	        	PassportHelper.model(ctx).m_feed_delegete.txwyDidFeed("success");
	                        	        	
	                        	       }
	                        	   });		                        		
	                        	}
	                        	else
	                        	{
	                        		runOnUiThread(new Runnable() {
	                        			public void run() {
	                        	        	CometOptions.InviteActivity.finish();
	                        	        	PassportHelper.model(ctx).m_feed_delegete.txwyDidFeed(response.getError().getErrorMessage());
	                        			}
	                        		});
	                        	}
	                        }
	                      });
	                		request.executeAsync();
	                } 		                 
	            }
	        });
    	}

    }

    
    /**
     * Two requests in a row: the photo is posted first, then its returned id is used to post the
     * tags. The delegate gets "success" only after both succeed; a photo error is reported at once
     * without tagging.
     */
    public void feedWithImageAndTags(final  Activity ctx ,final URL link,final String message,final Bitmap image,final JSONArray tags) {
    	if(isEnable()){
	    	Session.openActiveSession(ctx, true, new Session.StatusCallback() { 
	        	
	            @Override
	            public void call(final Session session, SessionState state, Exception exception) {
	                if (session.isOpened()) 
	                {
	                	session.removeCallback(this);
	                	Session.NewPermissionsRequest npr = new Session.NewPermissionsRequest(ctx,Arrays.asList("publish_actions"));
	                	session.requestNewPublishPermissions(npr);
	                	Bundle params = new Bundle();
	                    params.putString("link",link.toString());
	                    params.putString("message",message);
	                     
	                    params.putParcelable("source", image);
	                    Request photoRequest = new Request(session,"/me/photos",params,HttpMethod.POST, new Request.Callback() {					
	                        @Override
	                        public void onCompleted(final Response photoResponse) {
	                        	Log.e("feed image2",photoResponse.toString());
	                        	if(photoResponse.getError() == null){
	                        		
	                        			// A successful photo response is expected to carry the new
	                        			// photo's "id".
	                        			GraphObject go = photoResponse.getGraphObject();
	                        			JSONObject jso = go.getInnerJSONObject();
	                        			Log.e("feed image3",jso.toString());
	                        			
	                        			 try {
											Log.e("photo id",jso.get("id").toString());

					                        	Bundle param_tag = new Bundle();
					                        	Log.e("tags1",tags.toString());
					                        	param_tag.putString("tags",tags.toString());
					                        	// For a returned id of "555", the tags are posted to
					                        	// "555/tags".
					                        	String tagsPath = jso.get("id").toString() + "/tags";
					                        	Request tagsRequest = new Request(session,tagsPath,param_tag,HttpMethod.POST,new Request.Callback() {
					                        					                        	
					                        	@Override
					                        	public void onCompleted(final Response tagsResponse) {
					                        		
					                        		if(tagsResponse.getError() == null)
					                        		{
					                        			 runOnUiThread(new Runnable() {
					                        			     public void run() {
					                        			    	 
					                        			    	CometOptions.InviteActivity.finish();
					                        			    	 Log.e("feed_delegete","txwyDidFeed start");
					                        			    	 PassportHelper.model(ctx).m_feed_delegete.txwyDidFeed("success");
					                        			    	 Log.e("feed_delegete","txwyDidFeed end"); 
					
					                        			      }
					                        			   });
					                        			
					                        			
					                        		}
					                        		else
					                        		{
					                        			runOnUiThread(new Runnable() {
					                        				public void run() {
					                        	                        	CometOptions.InviteActivity.finish();
					                        	                        	Log.e("feed_delegete","txwyDidFeed start");
					                        	                        	PassportHelper.model(ctx).m_feed_delegete.txwyDidFeed(tagsResponse.getError().getErrorMessage());
					                        	                        	Log.e("feed_delegete","txwyDidFeed end");
					                        				}
					                        			});
					                        		}
					                        	}		                        	
	                        		 });
	                        		tagsRequest.executeAsync();
											
										} catch (JSONException e) {
											e.printStackTrace();
										}
	                        		
	                        	}
	                        	else
	                        	{
	                        		runOnUiThread(new Runnable() {
	                        			public void run() {
	                        	        	CometOptions.InviteActivity.finish();
	                        	        	Log.e("feed_delegete","txwyDidFeed start");
	                        	        	PassportHelper.model(ctx).m_feed_delegete.txwyDidFeed(photoResponse.getError().getErrorMessage());
	                        	        	Log.e("feed_delegete","txwyDidFeed end");
	                        			}
	                        		});
	                        	}
	                        }
	                });
		                photoRequest.executeAsync();
	                } 		                 
	            }
	        });
    	}
    } 
    
    /**
     * Shows a prompt that can only be closed with a button, and both buttons record in preferences
     * that sharing was offered. Confirm calls SDKTxwyPassport.feed; on "success" it shows a notice
     * and asks the server through doneShare(svrId) to grant the reward, otherwise it shows an
     * error notice.
     */
    public void showShare(final Activity ctx,String msg,final String feed_text,final URL feed_url,final String svrId) {
    	// Sets CometIabHelper's context before the getIdentifier lookups below.
    	CometIabHelper.m_ctx = ctx;
    	
    		  Dialog dialog = new AlertDialog.Builder(ctx) 
     		 .setMessage(msg) 
     		 .setPositiveButton(ctx.getString(CometIabHelper.model().getIdentifier("MSG_SHARE_COMFIRM", "string")),  new DialogInterface.OnClickListener() 
     		                  { 
     		          public void onClick(DialogInterface dialog, int i) 
     		          { 
     		        	  	CometPreferences.saveIsShared();           		        		
     		        		
     		        	  	SDKTxwyPassport.feed(ctx, feed_url,feed_text , new SDKTxwyPassport.feedDelegete(){
     							@Override
     							public void txwyDidFeed(String error) {
									Log.e("feed err is",error);
     								// "success" is the exact text the feed methods send on
     								// success; any other value is treated as an error message.
     								if(error.equals("success")){     								
     		     		        		 String msg = ctx.getString(CometIabHelper.model().getIdentifier("MSG_SHARE_SUCCESS", "string"));		 
     		     		        		 NotifyWnd.show(msg); 
     		     		        		//message 通知服务器发放奖励
     		     		        		 CometPassport.model().doneShare(svrId);
     		     		        	  	}
     		     		        	  	else{
     		     		        	  		String msg = ctx.getString(CometIabHelper.model().getIdentifier("MSG_SHARED_ERROR", "string"));
     		     		        	  		NotifyWnd.show(msg); 
     		     		        	  	}		 	        	  	
     							}     	
     		        	  	});
     		          } 
     		          }) 
     		 .setNegativeButton(ctx.getString(CometIabHelper.model().getIdentifier("MSG_SHARE_CANCEL", "string")), new DialogInterface.OnClickListener() { 
     		          @Override 
     		          public void onClick(DialogInterface dialog, int which) { 
     		        	  CometPreferences.saveIsShared(); 
     		          } 
     		          }) 
     		 .create(); 
    		  dialog.show();
    		  // Not cancelable, so back or an outside tap cannot dismiss it without pressing one
    		  // of the buttons.
    		  dialog.setCancelable(false);
    		
    }
    
    /**
     * 验证
     */
	public void auth(final Activity ctx,String msg)
    {
		// The current active session is replaced: a new session built with the configured app id
		// becomes active and is opened for publishing with "publish_actions" and no callback.
		Session session = Session.getActiveSession();
			Session.OpenRequest op = new Session.OpenRequest(ctx);
			op.setCallback(null);
			List<String> permissions = new ArrayList<String>();
			permissions.add("publish_actions");
			op.setPermissions(permissions);
			
			String appid = PassportHelper.model(ctx).m_fackbook_app_id;
			session = new Session.Builder(ctx).setApplicationId(appid).build();
			Session.setActiveSession(session);	   
			session.openForPublish(op);
    }
    
    
    /**
     * True only when the passport app id is exactly "1443".
     */
    @SuppressWarnings("unused")
	private static boolean snsIsOpen()
    {
    	Context ctx = CometOptions.appActivity;
    	String appid = PassportHelper.model(ctx).m_appid;
        if(appid.equals("1443"))
        	return true;
    	return false;
    }
 
    /**
     * Closes the active session and clears its cached token, so the next login starts over.
     */
    public void signOut(){
    	if(isEnable()){
            Session session = Session.getActiveSession();
            if (session != null) {
                session.closeAndClearTokenInformation();
            }
    	}
    }
    
    /**
     * 是否开启了facebook
     */
	private boolean isEnable() {
		// Facebook features stay on unless CometOptions.lang is the Locale.CHINA constant.
		return CometOptions.lang != Locale.CHINA? true:false;
	}

	/**
	 * Expects an active session to exist, as onCreate sets one when Facebook is enabled; otherwise
	 * getActiveSession() returns null here.
	 */
	@Override
	public void onStart() {
		if(isEnable()){
    	Session.getActiveSession().addCallback(statusCallback);
		}
	}

	@Override
	public void onStop() {
		if(isEnable()){
    	Session.getActiveSession().removeCallback(statusCallback);
		}
	}
	
	
	/**
	 * Logs app activation and then the registration event, so each call also records a
	 * registration.
	 */
	public void activateApp(Context context,String app) {
		if (isEnable()) {
			AppEventsLogger.activateApp(context, app);
			completedRegistration(context);
		}
	}
}
