/*
 * Sends form data to a URL on behalf of a Lua script and returns the response body to a Lua
 * callback. createParams turns an "a=1&b=2" style string into UTF-8 URL-encoded form fields.
 * doPost sends them with the Apache HTTP client on a new thread, then switches to the GL thread to
 * call the Lua function once and release it.
 */
package org.cocos2dx.lua;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class HttpRequest {

	public static void doPost(final String url, final String paramsStr, final int luaFunc) {
		 
	    final AppActivity appActivity = (AppActivity)AppActivity.getContext();
	    // The request runs on its own thread; the script gets the answer on the GL thread, an empty
	    // one when the server fails or answers other than 200.
	    new Thread(new Runnable() {  
           @Override
           public void run() {
               String strResult = "";
               try{  
                   HttpPost httpRequest = new HttpPost(url);   
                   // An empty parameter string sends the POST with no body.
                   if(!paramsStr.equals("")) {
                	   List <NameValuePair> params = createParams(paramsStr);
                       httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));   
                   }

                   HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);      	
                   if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {   
                       strResult = EntityUtils.toString(httpResponse.getEntity());
                   }  
               }catch(Exception e){  
                   e.printStackTrace();  
               } 
               final String answer = strResult;
               appActivity.runOnGLThread(new Runnable() {
                   @Override
                   public void run() {
                       Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, answer);
                       // The handle is released right after the call, so each luaFunc receives
                       // exactly one answer.
                       Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunc);
                   }
               });
           }  
       }).start();
	}
	
	/**
	 * Splits on & and then only on the first =, so "a=1&b=x=y" gives a=1 and b=x=y. A pair with no
	 * = has no cur[1] and throws, which doPost's catch turns into an empty answer.
	 */
	private static List <NameValuePair> createParams(String str) {
	    List<NameValuePair> temp = new ArrayList<NameValuePair>();  
	    String[] ss = str.split("&");
	    for (String s : ss) {
	    	String[] cur = s.split("=", 2);
	        temp.add(new BasicNameValuePair(cur[0], cur[1]));  
	    }
		return temp;
    }
}
