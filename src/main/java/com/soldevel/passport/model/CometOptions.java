/*
 * Holds process-wide static settings that other classes read: feature flags, the current language
 * and references to live activities. The host getters map the current language to a server host
 * through chained conditionals; the first matching branch wins, and anything unmatched gets the
 * default host. `getBugUrl` builds a support-question URL that carries device details. It then
 * wraps that URL inside a login redirect, so it needs `appActivity` to be set first.
 */
package com.soldevel.passport.model;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class CometOptions {
	static public int logoSrcId = 0;
	static public int version = 2;
	static public boolean enable_iab = true;
	/**
	 * This copies the reference once, when the class is initialized. If PassportHelper.m_lang is
	 * reassigned later, `lang` keeps the old value until `lang` itself is set.
	 */
	static public Locale lang = PassportHelper.m_lang;
	static public boolean enableAdvertise = false;
	
	/**
	 * Used as the Context by getBugUrl and by every CometPreferences call. The activities assign
	 * it in onCreate, and reading through it before that throws a NullPointerException.
	 */
	static public Activity appActivity = null;
	
	static public Activity mainActivity = null;
	static public Activity regActivity = null;
	static public Activity splashActivity = null;
	static public Activity inventoryActivity = null;
	static public Activity GuestNoticeActivity = null;
	static public Activity InviteActivity = null;
	static public Activity GuestBindActivity = null;
	public static String getHost(){
		// The == checks match only when `lang` is the very same object as the Locale constant. The
		// string checks compare Locale.toString() exactly and are case-sensitive.
		return (lang == Locale.ENGLISH) ? "www.idhub.example":
			   (lang == Locale.TAIWAN) ? "p.gamma.example":
			   (lang == Locale.TRADITIONAL_CHINESE) ? "www.zeta.example":
			   (lang.toString().equals("tr_tr")) ? "www.idhub.example":
			   (lang.toString().equals("dny")) ? "www.idhub.example":
			   "p.alpha.example";
	}

	/**
	 * Returns the same host whatever the language.
	 */
	public static String getShareHost(){
		return "manage.beta.example";
	}
	
	public static String getPayHost(){
		// Tests the same languages as getHost, but maps them to payment hosts.
		return (lang == Locale.ENGLISH) ? "i.delta.example":
			(lang == Locale.TAIWAN) ? "pay.gamma.example":
			(lang == Locale.TRADITIONAL_CHINESE) ? "i.beta.example":
			(lang.toString().equals("tr_tr")) ? "pay.eta.example":
			(lang.toString().equals("dny")) ? "i.theta.example":
			"i.alpha.example";
	}

	public static String getUserHost(){
		// Each result is a login URL ending in "continue=", so callers append an already
		// URL-encoded target.
		return (lang == Locale.ENGLISH) ? "https://users.delta.example/login?continue=":
			(lang.toString().equals("tr_tr")) ? "https://users.eta.example/login?continue=":
			(lang.toString().equals("dny")) ? "https://users.theta.example/login?continue=":
			(lang == Locale.TAIWAN) ? "https://users.gamma.example/login?continue=":
			(lang == Locale.TRADITIONAL_CHINESE) ? "https://users.beta.example/login?continue=":
			"https://users.alpha.example/login?continue=";
	}
	
	public static String getReplyHost(){
		return (lang == Locale.ENGLISH) ? "cs.delta.example":
			(lang.toString().equals("dny")) ? "cs.theta.example":
			(lang.toString().equals("tr_tr")) ? "cs.eta.example":
			(lang == Locale.TAIWAN) ? "cs.beta.example":
			(lang == Locale.TRADITIONAL_CHINESE) ? "cs.beta.example":
			"cs.alpha.example";
	}

	/**
	 * The `version` parameter shadows the static field, so the caller's string is what gets sent.
	 * `appActivity` must be non-null, because it supplies the display metrics and the
	 * ActivityManager.
	 */
	public static String getBugUrl(final String svrId, final String nickname, final String version, String m_appid, String m_fuid){
		String strUrl = "";
		try {
			String m_nickname = URLEncoder.encode(nickname, "UTF-8");
			DisplayMetrics dm = new DisplayMetrics();    
			CometOptions.appActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The screen size is sent as width_height, for example 1080_1920.
			String fbl = String.format(Locale.CHINESE, "%d_%d", dm.widthPixels, dm.heightPixels);
			String os = String.format(Locale.CHINESE, "%s %s(%s)", Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.CODENAME);
			String cpu = String.format(Locale.CHINESE, "%s", Build.CPU_ABI);
			ActivityManager manager = (ActivityManager) CometOptions.appActivity.getSystemService(Context.ACTIVITY_SERVICE);  
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();  
			manager.getMemoryInfo(mi); 
			int mem = 0;
			// The fields are pipe-delimited key=value pairs, and `mem` is always sent as 0.
			String ios_info = String.format(Locale.CHINESE, "system=ANDROID|fbl=%s|deviceID=%s|fuid=%s|os=%s|cpu=%s|mem=%s|ver=%s", 
					fbl, 
					DeviceHelper.getDeviceID(),
					m_fuid, os, cpu, mem, version+"");
			// The info string is encoded here and then encoded again with the whole question URL
			// below. A "|" therefore goes from %7C to %257C in the final result.
			ios_info = URLEncoder.encode(ios_info, "UTF-8");			
			// The language picks a matching pair of login host and question host, tested in the
			// same order as getHost.
			strUrl = 
    			(lang == Locale.ENGLISH) ? "https://users.delta.example/login?continue=" +
    				URLEncoder.encode(String.format(Locale.CHINESE, "http://cs.delta.example/Question/?type=p&t=%s&s=%s&nickname=%s&ios=%s", m_appid, svrId, m_nickname, ios_info), "UTF-8"):
    			(lang == Locale.TAIWAN) ? "https://users.gamma.example/login?continue=" + 
    				URLEncoder.encode(String.format(Locale.CHINESE, "http://cs.gamma.example/Question/?type=p&t=%s&s=%s&nickname=%s&ios=%s", m_appid, svrId, m_nickname, ios_info), "UTF-8"):
    			(lang == Locale.TRADITIONAL_CHINESE) ? "https://users.beta.example/login?continue=" + 
    				URLEncoder.encode(String.format(Locale.CHINESE, "http://cs.beta.example/Question/?type=p&t=%s&s=%s&nickname=%s&ios=%s", m_appid, svrId, m_nickname, ios_info), "UTF-8"):
    			(lang.toString().equals("tr_tr")) ? "https://users.eta.example/login?continue=" + 
				URLEncoder.encode(String.format(Locale.CHINESE, "http://cs.eta.example/Question/?type=p&t=%s&s=%s&nickname=%s&ios=%s", m_appid, svrId, m_nickname, ios_info), "UTF-8"):
			(lang.toString().equals("dny")) ? "https://users.theta.example/login?continue=" + 
				URLEncoder.encode(String.format(Locale.CHINESE, "http://cs.theta.example/Question/?type=p&t=%s&s=%s&nickname=%s&ios=%s", m_appid, svrId, m_nickname, ios_info), "UTF-8"):
    				"https://users.alpha.example/login?continue=" + 
    				URLEncoder.encode(String.format(Locale.CHINESE, "http://cs.alpha.example/Question/?type=p&t=%s&s=%s&nickname=%s&ios=%s", m_appid, svrId, m_nickname, ios_info), "UTF-8"); 			
		}
		catch (UnsupportedEncodingException e) {
		}		
		// Java always supports UTF-8, so in practice the empty string is not returned through the
		// encoding catch.
		return strUrl;
	}	
}
