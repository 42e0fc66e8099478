// Stand-in for the Facebook SDK's request WebDialog: show() completes at once with
// FacebookStandIn.requestRecipients, or as cancelled when that is null.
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

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
		}

		public WebDialog build() {
			return new WebDialog();
		}
	}

	private WebDialog() {
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	public void show() {
		List<String> to = FacebookStandIn.requestRecipients;
		if (to == null) {
			listener.onComplete(null, new FacebookOperationCanceledException("User canceled request"));
			return;
		}
		Bundle values = new Bundle();
		values.putString("request", FacebookStandIn.nextId());
		for (int i = 0; i < to.size(); i++) {
			values.putString("to[" + i + "]", to.get(i));
		}
		listener.onComplete(values, null);
	}

	public void dismiss() {
	}
}
