/*
 * Reads and writes login, share and order state in one private SharedPreferences file named
 * "txwy.passport". Access goes through CometOptions.appActivity, which must be set before any
 * call. Each getter returns "" (or false) for a key that was never written. Each setter opens an
 * editor, writes its keys and commits them together. Several writes change related keys as a
 * group: credentials with type, Facebook id with type "fb", ad order with points, and password
 * with Facebook id and type.
 */
package com.soldevel.passport.model;

import android.content.Context;
import android.content.SharedPreferences;

public class CometPreferences {
	static public String getUsername(){
		// "txwy.u" holds the username saved by save(); clearPassword leaves it in place.
		return CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).getString("txwy.u", "");
	}
	static public String getPassword(){
		return CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).getString("txwy.p", "");
	}
	static public String getBind(){
		return CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).getString("txwy.b", "");
	}
	static public String getFacebookID(){
		return CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).getString("txwy.fbid", "");
	}
	
	static public String getFacebookName(){
		return CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).getString("txwy.fbname", "");
	}
	
	static public String getGuest(){
		return CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).getString("txwy.guest", "");
	}
	
	/**
	 * Defaults to false until saveIsShared has run.
	 */
	static public boolean getIsShared(){
		return CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).getBoolean("txwy.share", false);
	}
	
	static public String getOrder(){
		return CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).getString("txwy.order", "");
	}
	static public String getAdOrder(){
		return CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).getString("txwy.adOrder", "");
	}
	static public String getAddress(){
		return CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).getString("txwy.address", "");
	}
	static public String getAdPoint(){
		return CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).getString("txwy.adPoint", "");
	}

	/**
	 * "fb" after saveFacebookID, "" after clearPassword, otherwise whatever was last passed to
	 * save().
	 */
	static public String getType(){
		return CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).getString("txwy.t", "");
	}
	
	/**
	 * All four values go into one commit, so a reader never sees a new username paired with an old
	 * password or type.
	 */
	static public void save(String u, String p, String b, String t){
		SharedPreferences.Editor pref = 
			CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).edit();
		pref.putString("txwy.u", u);
		pref.putString("txwy.p", p);
		pref.putString("txwy.b", b);
		pref.putString("txwy.t", t);
		// commit() writes to storage on the calling thread before it returns. Its boolean result
		// is not checked.
		pref.commit();
	}
	static public void saveFacebookID(String u){
		SharedPreferences.Editor pref = 
			CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).edit();
		pref.putString("txwy.fbid", u);
		// The type is forced to "fb", overwriting any type stored by save(), so getType reports a
		// Facebook login.
		pref.putString("txwy.t", "fb");
		pref.commit();
	}
	static public void saveFacebookName(String u){
		SharedPreferences.Editor pref = 
			CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).edit();
		pref.putString("txwy.fbname", u);
		pref.commit();
	}
	
	static public void saveGuest(String u){
		SharedPreferences.Editor pref = 
				CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).edit();
			pref.putString("txwy.guest", u);
			pref.commit();
	}
	
	static public void saveOrder(String u){
		SharedPreferences.Editor pref = 
				CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).edit();
			pref.putString("txwy.order", u);
			pref.commit();
	}
	/**
	 * The order id and its point value are stored together, and clearAdOrder resets both in a
	 * single commit.
	 */
	static public void saveAdOrder(String u, String p){
		SharedPreferences.Editor pref = 
				CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).edit();
			pref.putString("txwy.adOrder", u);
			pref.putString("txwy.adPoint", p);
			pref.commit();
	}
	static public void saveAddress(String u){
		SharedPreferences.Editor pref = 
				CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).edit();
			pref.putString("txwy.address", u);
			pref.commit();
	}
	
	/**
	 * Only ever sets true; clearIsShared is the way to reset it.
	 */
	static public void saveIsShared(){
		SharedPreferences.Editor pref = 
				CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).edit();
			pref.putBoolean("txwy.share", true);
			pref.commit();
	}
	
	static public void clearIsShared(){
		SharedPreferences.Editor pref = 
				CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).edit();
			pref.putBoolean("txwy.share", false);
			pref.commit();
	}
	
	/**
	 * Writes "" instead of removing the key, so getOrder returns the same value as if no order had
	 * ever been saved.
	 */
	static public void clearOrder(){
		SharedPreferences.Editor pref = 
				CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).edit();
			pref.putString("txwy.order", "");
			pref.commit();
	}
	static public void clearAdOrder(){
		SharedPreferences.Editor pref = 
				CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).edit();
			pref.putString("txwy.adOrder", "");
			pref.putString("txwy.adPoint", "");
			pref.commit();
	}
	
	/**
	 * Clears the password, the Facebook id and the type. The username, bind value and Facebook
	 * name stay, so getUsername still returns the last user.
	 */
	static public void clearPassword(){
		SharedPreferences.Editor pref = 
			CometOptions.appActivity.getSharedPreferences("txwy.passport", Context.MODE_PRIVATE).edit();
		pref.putString("txwy.p", "");
		pref.putString("txwy.fbid", "");		
		pref.putString("txwy.t", "");
		pref.commit();
	}
}
