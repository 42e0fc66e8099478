// Stand-in for Facebook's servers behind the Facebook SDK stand-in (com.facebook.*): one in-memory
// "Facebook" that a test or a run configures here.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FacebookStandIn {
	/** The signed-in user; a login fails while userId is null. */
	public static String userId;
	public static String userName;
	public static String accessToken = "stand-in-access-token";
	/** The user cancels the login. */
	public static boolean cancelLogin;
	public static List<String> friendIds = new ArrayList<String>();
	/** The recipients a request dialog sends to; none closes it unsent, null makes it cancel. */
	public static List<String> requestRecipients;
	/** The parameters of each request dialog shown. */
	public static final List<Bundle> requests = new ArrayList<Bundle>();
	/** When set, every Graph request answers this error. */
	public static String errorMessage;
	/** Each POST received: its parameters plus "path" (and "id" for feeds and photos). */
	public static final List<Bundle> posts = new ArrayList<Bundle>();
	private static int lastId;

	public static void reset() {
		userId = null;
		userName = null;
		accessToken = "stand-in-access-token";
		cancelLogin = false;
		friendIds = new ArrayList<String>();
		requestRecipients = null;
		errorMessage = null;
		posts.clear();
		requests.clear();
		lastId = 0;
		Session.setActiveSession(null);
	}

	/** A new id for a post or a sent request. */
	public static String nextId() {
		return String.valueOf(++lastId);
	}

	static Response answer(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		if (errorMessage != null) {
			return new Response(null, new FacebookRequestError(errorMessage));
		}
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("An active access token must be used."));
		}
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		try {
			if (httpMethod == HttpMethod.GET && path.equals("me")) {
				return ok(new JSONObject().put("id", userId).put("name", userName));
			}
			if (httpMethod == HttpMethod.GET && path.equals("me/friends")) {
				JSONArray data = new JSONArray();
				for (String id : friendIds) {
					data.put(new JSONObject().put("id", id));
				}
				return ok(new JSONObject().put("data", data));
			}
			if (httpMethod == HttpMethod.POST && (path.equals("me/feed") || path.equals("me/photos"))) {
				String id = userId + "_" + nextId();
				Bundle post = new Bundle(parameters);
				post.putString("path", graphPath);
				post.putString("id", id);
				posts.add(post);
				return ok(new JSONObject().put("id", id));
			}
			if (httpMethod == HttpMethod.POST && path.endsWith("/tags")) {
				Bundle post = new Bundle(parameters);
				post.putString("path", graphPath);
				posts.add(post);
				return ok(new JSONObject().put("success", true));
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return new Response(null, new FacebookRequestError("Unknown path components: " + graphPath));
	}

	private static Response ok(JSONObject json) {
		return new Response(new GraphObject(json), null);
	}
}
