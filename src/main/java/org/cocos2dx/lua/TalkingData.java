/*
 * Static forwarders from game code to the TalkingData game analytics SDK, covering activity
 * lifecycle, account, virtual currency, item and mission events. setAccount stores the SDK's
 * returned account in a shared static field, which setGameServer and setLevel then use, so
 * setAccount must run before those two.
 */
package org.cocos2dx.lua;

import android.app.Activity;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

public class TalkingData {
	public static String APP_ID = "YOUR_TALKINGDATA_APP_ID";
	
	/**
	 * Null until setAccount runs. Each call replaces it, so later server and level updates go to
	 * the most recently set account.
	 */
	public static TDGAAccount sTDGAAccount;
	
	public static void init(Activity context, String channel)
	{
        // APP_ID is read at call time, so any change to it must happen before init.
        TalkingDataGA.init(context, APP_ID, channel);
	}

	public static void onResume(Activity context)
	{
		TalkingDataGA.onResume(context);
	}

	public static void onPause(Activity context)
	{
		TalkingDataGA.onPause(context);
	}
	
	public static void setAccount(String account_id)
	{
		sTDGAAccount = TDGAAccount.setAccount(account_id);
	}
	
	/**
	 * Throws NullPointerException if setAccount has not been called yet.
	 */
	public static void setGameServer(String server)
	{
		sTDGAAccount.setGameServer(server);
	}
	
	public static void setLevel(int level)
	{
		sTDGAAccount.setLevel(level);
	}
	
	public static void doChargeRequest(String order_id, String product_name, int amount, int virtual_currency, String icc_id)
	{
		// The currency code is always CNY. The amount and virtual_currency values are passed
		// through unchanged.
		TDGAVirtualCurrency.onChargeRequest(order_id, product_name, amount, "CNY", virtual_currency, icc_id);
	}
	
	public static void onChargeSuccess(String order_id)
	{
		TDGAVirtualCurrency.onChargeSuccess(order_id);
	}
	
	public static void onReward(int virtual_currency, String reason)
	{
		TDGAVirtualCurrency.onReward(virtual_currency, reason);
	}
	
	public static void onPurchase(String item, int number, int price)
	{
		TDGAItem.onPurchase(item, number, price);
	}
	
	public static void onUse(String item, int number)
	{
		TDGAItem.onUse(item, number);
	}
	
	public static void onMissionBegin(String mission_id)
	{
		TDGAMission.onBegin(mission_id);
	}
	
	public static void onMissionComplete(String mission_id)
	{
		TDGAMission.onCompleted(mission_id);
	}
	
	public static void onMissionFailed(String mission_id, String cause)
	{
		TDGAMission.onFailed(mission_id, cause);
	}
}
