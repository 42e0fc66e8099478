package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.soldevel.passport.model.FacebookHelper;
import com.soldevel.passport.model.PassportHelper;
import com.soldevel.passport.sdk.SDKTxwyPassportEx;

/**
 * The launcher activity: the engine's activity with the game shell's start-up, which also starts
 * the platform (account and payment SDK, ad tracking).
 */
public class AppActivity extends ActivityBase {
	private static final String PLATFORM = "ttgj_asian_txwy";

	/**
	 * The channel name handed to TalkingData.
	 */
	public static String getAnrdoidPlatform() {
		return PLATFORM;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform is started only after the engine's activity has run its own onCreate.
		MyPlatform.init(this);
		FacebookHelper.model().activateApp(this, PassportHelper.model(this).m_fackbook_app_id);
	}

	/** The game is going: the SDK's helper saves its values for the next start and cancels its alarms. */
	@Override
	protected void onDestroy() {
		PassportHelper.model(this).finalize();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The SDK handler takes the results of screens it started, such as Google Play's buy
		// screen, whose request code is the numeric app id. Only results it does not take reach
		// the engine.
		if (!SDKTxwyPassportEx.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
