package org.cocos2dx.lua;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class HttpRequest {

	public static void doPost(final String url, final String paramsStr, final int luaFunc) {
		 
	    AppActivity appActivity = (AppActivity)AppActivity.getContext();
	    appActivity.runOnGLThread(new Runnable() {  
           @Override
           public void run() {
               try{  
                   HttpPost httpRequest = new HttpPost(url);   
                   if(!paramsStr.equals("")) {
                	   List <NameValuePair> params = createParams(paramsStr);
                       httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));   
                   }

                   HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);      	
                   if(httpResponse.getStatusLine().getStatusCode() == 200) {   
                       String strResult = EntityUtils.toString(httpResponse.getEntity());

                       Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, strResult);
                       Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunc);
                   }  
               }catch(Exception e){  
                   e.printStackTrace();  
               } 
           }  
       });
	}
	
	private static List <NameValuePair> createParams(String str) {
	    List<NameValuePair> temp = new ArrayList<NameValuePair>();  
	    String[] ss = str.split("&");
	    for (String s : ss) {
	    	String[] cur = s.split("=");
	        temp.add(new BasicNameValuePair(cur[0], cur[1]));  
	    }
		return temp;
    }
}
