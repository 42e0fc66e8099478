/*
 * Shows short toast messages and one progress dialog on the activity held in
 * CometOptions.appActivity. show inflates a layout looked up by resource name at run time, puts
 * the message into its text view and shows it as a short toast near the top of the screen.
 * showWait and hideWait share one static dialog reference.
 */
package com.soldevel.passport.model;

import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class NotifyWnd {
	private static ProgressDialog m_wait_dialog = null;

	public static void show(String msg) {
		LayoutInflater inflater = CometOptions.appActivity.getLayoutInflater();

		// The layout and ids are looked up by name with getIdentifier, so the host app's resources
		// must define them under exactly these names.
		View layout = inflater.inflate(CometOptions.appActivity
				.getApplicationContext()
				.getResources()
				.getIdentifier("txwy_passport_toast_layout", "layout",
						CometOptions.appActivity.getPackageName()),
				(ViewGroup) CometOptions.appActivity.findViewById(CometOptions.appActivity
						.getApplicationContext().getResources().getIdentifier("toast_layout_root", "id",
								CometOptions.appActivity.getPackageName())));
		TextView text = (TextView) layout.findViewById(CometOptions.appActivity
				.getApplicationContext().getResources().getIdentifier("toast_text", "id",
						CometOptions.appActivity.getPackageName()));
		text.setText(msg);
		text.setTextSize(15);
		Toast toast = Toast.makeText(CometOptions.appActivity, msg,
				Toast.LENGTH_SHORT);
		// The toast sits at the top centre, pushed 24 pixels down from the top edge.
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 24);
		toast.setView(layout);
		toast.show();

	}

	public static void showWait(String msg) {
		// Each call replaces the stored reference, so hideWait can only dismiss the dialog opened
		// most recently.
		m_wait_dialog = ProgressDialog.show(CometOptions.appActivity, msg, "");
	}

	public static void hideWait() {
		if (m_wait_dialog != null) {
			if (m_wait_dialog.isShowing()) {
				// Any error from dismiss is dropped, and the reference is still cleared below, so
				// a later hideWait does nothing.
				try {
					m_wait_dialog.dismiss();
				} catch (Exception e) {

				}
			}
			m_wait_dialog = null;
		}
	}
}
