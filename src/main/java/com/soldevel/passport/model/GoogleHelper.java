/*
 * Signs in with a Google account chosen in the Play services account picker. The first getUsername
 * call opens the picker. onActivityResult stores the chosen email and calls getUsername again,
 * which then signs in through CometPassport. The email stays in a static field, so later calls
 * sign in without asking again.
 */
package com.soldevel.passport.model;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.AccountPicker;

public class GoogleHelper {

	/**
	 * Request code that onActivityResult uses to recognize the picker's result.
	 */
	static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
	private static String mEmail;

	public static void getUsername(Activity act) {
		try {
			if (mEmail == null) {
				pickUserAccount(act);
			} else {
				CometPassport.model().signWithGoogle(mEmail, act);
			}
		} catch (Exception e) {
			// Any exception while picking or signing in shows the localized
			// "MSG_GOOGLEPLAY_NOT_LOGIN" notice.
			NotifyWnd.show(CometOptions.appActivity.getString(getIdentifier(
					"MSG_GOOGLEPLAY_NOT_LOGIN", "string")));
		}
	}

	public static void onActivityResult(Activity act, int requestCode,
			int resultCode, Intent extras) {
		if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
			// If the picker is cancelled, mEmail stays null and the next getUsername opens the
			// picker again.
			if (resultCode == Activity.RESULT_OK) {
				mEmail = extras.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				getUsername(act);
			}

		}
	}

	private static void pickUserAccount(Activity act) {
		// Lists only Google accounts; false means no prompt is forced when only one account
		// exists.
		String[] accountTypes = new String[] { "com.google" };
		Intent intent = AccountPicker.newChooseAccountIntent(null, null,
				accountTypes, false, null, null, null, null);
		act.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
	}

	/**
	 * Looks up a resource id by name in the app's own package; Android returns 0 when no resource
	 * has that name.
	 */
	private static int getIdentifier(String name, String type) {
		return CometOptions.appActivity
				.getApplicationContext()
				.getResources()
				.getIdentifier(name, type,
						CometOptions.appActivity.getPackageName());
	}
}
