/*
 * Mutable holder for user and account fields returned by getPassportInfo; ids default to 0,
 * isGuest to false.
 */
package com.soldevel.passport.sdk;

import org.json.JSONObject;

public class SDKTxwyPassportInfo {
	/*user info*/
	public int uid = 0;
	public String uname;
	public String nickname;
	public String sid;
	
	/*comet info*/
	public String fuid;
	public int inviter_uid = 0; 
	public JSONObject data;
	public Boolean isGuest = false;
}
