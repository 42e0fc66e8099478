/*
 * Logs in with QQ through the Tencent SDK. If there is no valid session, it starts a login with
 * scope "all" and passes the returned openid to CometPassport.signWithQq. If a session is valid,
 * the same call logs out instead. Cancels and errors are only logged.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QqHelper {
	
	static String AppID = "YOUR_QQ_APP_ID";
	static String  Tag  = "Third_Qq";
	static String Scope  = "all";
	
	public static void login(final Activity ctx){
		
		Tencent mTencent = Tencent.createInstance(QqHelper.AppID, ctx);
		
		try{
			// A valid session leads to a logout, so each call toggles between logging in and
			// logging out.
			if (!mTencent.isSessionValid()) { 			
				mTencent.login(ctx, Scope, new IUiListener()
				{
					
					public void onCancel()
					{
						Log.e(QqHelper.Tag,"onCancel");
					}

					
					public void onComplete(Object response)
					{
						// The response is cast to JSONObject. optString above logs an empty string
						// when a key is absent.
						JSONObject responseJsonobject = (JSONObject)response;
					    String openid =   responseJsonobject.optString("openid");
					    String expires_in = responseJsonobject.optString("expires_in");
						Log.e(QqHelper.Tag,openid);
						Log.e(QqHelper.Tag,expires_in);
					    // Sign-in with CometPassport happens only when the response contains
					    // openid.
					    if(responseJsonobject.has("openid")){
	    				
	    					try {
	    						CometPassport.model().signWithQq(responseJsonobject.getString("openid"),ctx);
	    					} catch (JSONException e) {
	    						e.printStackTrace();
	    					}
	    				}
					    
					}

					
					public void onError(UiError e)
					{
						Log.e(QqHelper.Tag,"onError");
						Log.e(QqHelper.Tag,e.toString());
						Log.e("onError:", "code:" + e.errorCode + ", msg:"
						+ e.errorMessage + ", detail:" + e.errorDetail);
					}
				});
			}else{
				mTencent.logout(ctx); 
			}										
		}catch(Exception e){
			Log.e(QqHelper.Tag,"22");
		}
	
	}

}
