/*
 * Connects the Lua game to the passport SDK for accounts and payments, and to Track for payment
 * tracking. init stores the activity and has to run first, because every other method goes through
 * mAppActivity. Login, logout and payment run on the UI thread and answer their Lua callback,
 * releasing the handle afterwards. The bug-report and server-ID calls are passed on directly, on
 * the calling thread.
 */
package org.cocos2dx.lua;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;

import it.partytrack.sdk.Track;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class MyPlatform {
	private static final String APP_ID = "YOUR_APP_ID";
	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_CHANNEL = "ttgj_asian_txwy";
	
	private static final int  PartyID = 0;
    private static final String PartyKey = "YOUR_PARTY_KEY";
    
    /**
     * Set only by init and null before it runs.
     */
    static AppActivity mAppActivity;
    
	public static void init(AppActivity activity) {
		mAppActivity = activity;
    	SDKTxwyPassport.setAppInfo(activity, APP_ID, APP_KEY, APP_CHANNEL);
        Track.start(activity,PartyID,PartyKey);
	}
    
    public static void PlatformLogin(final int luaFunc) {
    	mAppActivity.runOnUiThread(new Runnable() {  
            @Override
            public void run() {
            	SDKTxwyPassport.signIn(mAppActivity, new SDKTxwyPassport.SignInDelegete() {  
                    public void txwyDidPassport() {
						final SDKTxwyPassportInfo passport = SDKTxwyPassport.getPassportInfo(mAppActivity);
						// Lua receives the login as the pipe-separated string success|uid|sid.
						String ret = "success|" + passport.uid + "|" + passport.sid;
                    	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, ret);
	                	Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunc);
                    }
				});
            }  
        });
    }  
	public static void PlatformLogout(final int callback) {
    	mAppActivity.runOnUiThread(new Runnable() {  
            @Override
            public void run() {
            	SDKTxwyPassport.signOut(mAppActivity);
                // The Lua callback gets an empty string right after signOut returns, whatever the
                // result.
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, "");
                Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
            }  
        });
	}
	/**
	 * Makes the same bugReport call as PlatformReportBug.
	 */
	public static void PlatformCenterShow(String serverId,String nickname,String version) {
		SDKTxwyPassport.bugReport(mAppActivity, serverId,nickname,version);
	}

    public static void PlatformPay(final String orderId, final int money, final int ulv,final int luaFunc,final String serverId ) {
    	mAppActivity.runOnUiThread(new Runnable() {  
            @Override
            public void run() {
            	// The product ID uses the amount doubled: money 30 gives moneyTw 60 and the
            	// product ttgj_60.
            	int moneyTw = money * 2;
            	String products = "ttgj_" + moneyTw;
            	SDKTxwyPassport.payWithProductID(mAppActivity, products, serverId, orderId, ulv, new SDKTxwyPassport.PayDelegete() {

            						public void txwyWillPay(String productID, Number price, String Currency, Number num) {}
            						// Only a completed payment calls Lua, with "success", and then
            						// reports the payment to Track; cancellation and the other
            						// delegate methods do nothing.
            						public void txwyDidPay(String productID, Number price, String Currency, Number num) {
            							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunc, "success");
            							Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunc);
            							Track.payment(productID,price.floatValue(),Currency,num.intValue());
            						}
            						public void txwyPayCancelled() {}
            						public void txwyDidBindAdExchange(String productID, Number price, String Currency, Number num) {} 
            				});
            }  
        });
    }
	public static void PlatformSubmitUinfo(String serverId) {
		SDKTxwyPassport.setServerID(mAppActivity, serverId);
	}
	public static void PlatformReportBug(String svrId,String nickname,String version) {
		SDKTxwyPassport.bugReport(mAppActivity, svrId,nickname,version);
	}

}
