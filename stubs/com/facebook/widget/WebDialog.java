// Stand-in for the Facebook SDK's request WebDialog: show() completes at once with
// FacebookStandIn.requestRecipients, as closed without sending (no request id) when that is empty,
// or as cancelled when that is null. Each shown dialog's parameters go to FacebookStandIn.requests.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookStandIn;
import com.facebook.Session;

import java.util.List;

public class WebDialog {
	private OnCompleteListener listener;
	private final Bundle parameters;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Bundle parameters;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.parameters = parameters;
		}

		public WebDialog build() {
			return new WebDialog(parameters);
		}
	}

	private WebDialog(Bundle parameters) {
		this.parameters = parameters;
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	public void show() {
		FacebookStandIn.requests.add(parameters);
		List<String> to = FacebookStandIn.requestRecipients;
		if (to == null) {
			listener.onComplete(null, new FacebookOperationCanceledException("User canceled request"));
			return;
		}
		Bundle values = new Bundle();
		if (!to.isEmpty()) {
			values.putString("request", FacebookStandIn.nextId());
		}
		for (int i = 0; i < to.size(); i++) {
			values.putString("to[" + i + "]", to.get(i));
		}
		listener.onComplete(values, null);
	}

	/**
	 * Does nothing here, since show() never opens a dialog.
	 */
	public void dismiss() {
	}
}
