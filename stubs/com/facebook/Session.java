// Stand-in for the Facebook SDK's Session: opens against FacebookStandIn (no login screen) and calls
// its StatusCallbacks on the calling thread; a publish permission new to the session is granted at
// once, which updates the token (OPENED_TOKEN_UPDATED) as the SDK does when its login screen returns.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Session {
	private static final String SAVE_KEY = "com.facebook.Session.standIn";
	private static Session sActive;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId, null);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		/**
		 * Drops the permissions; the SDK asks for them at login.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	/**
	 * The SDK reads the application id from the manifest metadata; here it stays null.
	 */
	public Session(Context context) {
		this(null, null);
	}

	private Session(String applicationId, String accessToken) {
		this.applicationId = applicationId;
		this.accessToken = accessToken;
		if (accessToken != null) {
			state = SessionState.CREATED_TOKEN_LOADED;
		}
	}

	public static Session getActiveSession() {
		return sActive;
	}

	public static void setActiveSession(Session session) {
		sActive = session;
	}

	/** A new active session, as in the SDK: an open one's token and permissions open it without a login. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session last = sActive;
		boolean cached = last != null && last.isOpened();
		Session session = new Session(last == null ? null : last.applicationId, cached ? last.accessToken : null);
		if (cached) {
			session.permissions.addAll(last.permissions);
		}
		setActiveSession(session);
		session.open(callback);
		return session;
	}

	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback,
			Bundle bundle) {
		Bundle saved = bundle.getBundle(SAVE_KEY);
		if (saved == null) {
			return null;
		}
		Session session = new Session(saved.getString("applicationId"), saved.getString("accessToken"));
		session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null) {
			Bundle saved = new Bundle();
			saved.putString("applicationId", session.applicationId);
			saved.putString("accessToken", session.accessToken);
			bundle.putBundle(SAVE_KEY, saved);
		}
	}

	public void openForRead(OpenRequest openRequest) {
		open(openRequest.callback);
	}

	public void openForPublish(OpenRequest openRequest) {
		open(openRequest.callback);
	}

	/**
	 * Callbacks never see OPENING, and reopening is allowed; the SDK reports OPENING first and
	 * throws if the session is already opened.
	 */
	private void open(StatusCallback callback) {
		addCallback(callback);
		Exception exception = null;
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			state = SessionState.OPENED;
		} else if (FacebookStandIn.cancelLogin) {
			state = SessionState.CLOSED_LOGIN_FAILED;
			exception = new FacebookOperationCanceledException("Log in attempt aborted.");
		} else if (FacebookStandIn.userId == null) {
			state = SessionState.CLOSED_LOGIN_FAILED;
			exception = new FacebookException("Log in attempt failed.");
		} else {
			state = SessionState.OPENED;
			accessToken = FacebookStandIn.accessToken;
		}
		notifyCallbacks(exception);
	}

	/**
	 * Grants even when the session is not open, where the SDK throws.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		if (!permissions.containsAll(newPermissionsRequest.permissions)) {
			permissions.addAll(newPermissionsRequest.permissions);
			state = SessionState.OPENED_TOKEN_UPDATED;
			notifyCallbacks(null);
		}
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** No login activity is ever started here, so there is never a result to take. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
		notifyCallbacks(null);
	}

	private void notifyCallbacks(Exception exception) {
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, state, exception);
		}
	}
}
