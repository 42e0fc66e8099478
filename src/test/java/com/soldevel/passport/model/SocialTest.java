package com.soldevel.passport.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.FacebookStandIn;
import com.soldevel.passport.sdk.SDKTxwyPassport;

import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The SDK's social calls, made as the game makes them after a sign-in. */
public class SocialTest extends AppTest {
	/**
	 * Static, so it keeps counting across the separate test instances JUnit creates; each sign-up
	 * gets a new account name.
	 */
	static int names;
	/**
	 * A slot the list callbacks fill; it stays null until the SDK answers, and that null is what
	 * the waits poll on.
	 */
	JSONArray[] got = new JSONArray[1];
	/**
	 * Holds the feed callback's message: "success" when the post worked, Facebook's error text
	 * when it failed.
	 */
	String[] fed = new String[1];

	/** Facebook knows the player; the player registers a passport account first. */
	@Before
	public void signIn() throws Exception {
		// Clears the flags and recorded requests an earlier test may have set before this test
		// sets its own user.
		FacebookStandIn.reset();
		FacebookStandIn.userId = "fb1";
		FacebookStandIn.userName = "Fay";
		// For example, the third test to run signs up as "soc3", so no sign-up collides with an
		// account made earlier in the run.
		signUp("soc" + (++names), "pw");
	}

	@Test
	public void inviteUploadsTheFacebookFriends() {
		// Facebook reports two friends, but the request dialog is sent to only one of them.
		FacebookStandIn.friendIds = Arrays.asList("f2", "f3");
		FacebookStandIn.requestRecipients = Arrays.asList("f2");
		SDKTxwyPassport.snsInviteWithTitle(app, "Come", "Play with me");
		Activity invite = next(app, FBInviteActivity.class);
		// "2 added" counts both friends, not just the one recipient, so the whole friend list is
		// uploaded.
		waitFor(() -> logged("friends synced: 2 added"));
		assertTrue(invite.isFinishing());
		assertEquals("Come", FacebookStandIn.requests.get(0).getString("title"));
		assertEquals("Play with me", FacebookStandIn.requests.get(0).getString("message"));
	}

	/** Closed unsent, or the Facebook login cancelled: the invite screen closes. */
	@Test
	public void inviteSentToNobodyOrWithoutALoginCloses() {
		// An empty recipient list stands for the request dialog being closed without sending.
		FacebookStandIn.requestRecipients = Arrays.asList();
		SDKTxwyPassport.snsInviteWithTitle(app, "Come", "Play with me");
		assertTrue(next(app, FBInviteActivity.class).isFinishing());
		// Resets between the two halves so the second run starts with no recorded requests and
		// only the cancelled login set.
		FacebookStandIn.reset();
		FacebookStandIn.cancelLogin = true;
		SDKTxwyPassport.snsInviteWithTitle(app, "Come", "Play with me");
		assertTrue(next(app, FBInviteActivity.class).isFinishing());
		// Checked after the reset, so this covers the cancelled-login run: no request reached
		// Facebook.
		assertTrue(FacebookStandIn.requests.isEmpty());
	}

	@Test
	public void friendListComesFromTheServer() throws Exception {
		// Seeds the server directly through the model: two friends of type "invite", given as one
		// comma-separated id string.
		CometPassport.model().SnsSyncFBF_Friends("invite", "f2,f3", false, app);
		waitFor(() -> logged("friends synced: 2 added"));
		SDKTxwyPassport.snsGetFriend(app, list -> got[0] = list);
		waitFor(() -> got[0] != null);
		assertEquals(2, got[0].length());
		// The first entry is f2, in the order the ids were uploaded.
		assertEquals("f2", got[0].getJSONObject(0).getString("fbid"));
		assertEquals("invite", got[0].getJSONObject(0).getString("type"));
	}

	@Test
	public void rewardsListTheSharesOnThatServer() throws Exception {
		// Records a rewarded share for server "s1" so the rewards list has one entry to return.
		CometPassport.model().doneShare("s1");
		waitFor(() -> logged("share rewarded: 1"));
		SDKTxwyPassport.snsRewardWithSvrID(app, "s1", list -> got[0] = list);
		// The rewards call goes through SNSRewardsActivity; the list is awaited only once that
		// screen has come up.
		next(app, SNSRewardsActivity.class);
		waitFor(() -> got[0] != null);
		assertEquals(1, got[0].length());
		assertEquals("share", got[0].getJSONObject(0).getString("type"));
		assertEquals("s1", got[0].getJSONObject(0).getString("svrid"));
	}

	@Test
	public void feedPostsTheLinkAndMessage() throws Exception {
		// A post without an image goes to the "/me/feed" path, carrying the link and the message.
		SDKTxwyPassport.feed(app, new URL("http://game.example/"), "hi", msg -> fed[0] = msg);
		Activity feed = next(app, FBFeedActivity.class);
		waitFor(() -> fed[0] != null);
		assertEquals("success", fed[0]);
		assertEquals(1, FacebookStandIn.posts.size());
		Bundle post = FacebookStandIn.posts.get(0);
		assertEquals("/me/feed", post.getString("path"));
		assertEquals("hi", post.getString("message"));
		assertEquals("http://game.example/", post.getString("link"));
		// The feed screen closes itself after posting.
		assertTrue(feed.isFinishing());
	}

	@Test
	public void feedWithImagePostsAPhoto() throws Exception {
		// A 2×2 bitmap is enough; only the bitmap object's identity is checked.
		Bitmap image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		SDKTxwyPassport.feedWithImage(app, new URL("http://game.example/"), "look", image, msg -> fed[0] = msg);
		next(app, FBFeedActivity.class);
		waitFor(() -> fed[0] != null);
		assertEquals("success", fed[0]);
		assertEquals(1, FacebookStandIn.posts.size());
		Bundle post = FacebookStandIn.posts.get(0);
		assertEquals("/me/photos", post.getString("path"));
		// assertSame: the post carries the very Bitmap passed in, under "source".
		assertSame(image, post.getParcelable("source"));
		// The image feed first signs in by the Facebook id, once for each session callback; both sign-ins
		// end here, after the test's own sign-up, so neither saves its account into the next test's start.
		waitFor(() -> ShadowLog.getLogsForTag("CometPassport").stream().filter(l -> l.msg.startsWith("signed in:")).count() == 3);
	}

	@Test
	public void feedWithImageAndTagsTagsThePhoto() throws Exception {
		// One tag, for friend f2, in the shape the tag request takes.
		JSONArray tags = new JSONArray().put(new JSONObject().put("tag_uid", "f2"));
		SDKTxwyPassport.feedWithImageAndTags(app, new URL("http://game.example/"), "us", Bitmap.createBitmap(2, 2,
				Bitmap.Config.ARGB_8888), tags, msg -> fed[0] = msg);
		next(app, FBFeedActivity.class);
		waitFor(() -> fed[0] != null);
		assertEquals("success", fed[0]);
		// Two posts: first the photo, then the request that tags it.
		assertEquals(2, FacebookStandIn.posts.size());
		Bundle tagged = FacebookStandIn.posts.get(1);
		// The tag request's path is built from the id of the photo post that came before it.
		assertEquals(FacebookStandIn.posts.get(0).getString("id") + "/tags", tagged.getString("path"));
		assertEquals(tags.toString(), tagged.getString("tags"));
	}

	@Test
	public void feedFailureHandsOnFacebooksMessage() throws Exception {
		FacebookStandIn.errorMessage = "(#200) publish_actions needed";
		SDKTxwyPassport.feed(app, new URL("http://game.example/"), "hi", msg -> fed[0] = msg);
		next(app, FBFeedActivity.class);
		waitFor(() -> fed[0] != null);
		assertEquals("(#200) publish_actions needed", fed[0]);
	}

	@Test
	public void confirmedShareFeedsAndTellsTheServer() throws Exception {
		// showShare asks first: the dialog shows the given question, and nothing is posted until
		// the user confirms.
		FacebookHelper.model().showShare(app, "Share for 100% more gold?", "my feat", new URL("http://game.example/"), "s1");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Share for 100% more gold?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next(app, FBFeedActivity.class);
		// After the confirmed feed, the share for "s1" is reported to the server as rewarded.
		waitFor(() -> logged("share rewarded: 1"));
		assertEquals("my feat", FacebookStandIn.posts.get(0).getString("message"));
	}

	/**
	 * Matches the exact message under any log tag.
	 */
	static boolean logged(String msg) {
		return ShadowLog.getLogs().stream().anyMatch(l -> msg.equals(l.msg));
	}
}
