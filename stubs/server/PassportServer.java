/*
 * Stand-in for the servers behind CometOptions: the passport host (getHost: sign-in, register,
 * guest, device, third-party ids, app settings, friends and rewards), the pay host (getPayHost:
 * orders, the web pay page, the Google Play receipt check), the share host (getShareHost) and the
 * customer-service reply host (getReplyHost). One small JDK HttpServer on 127.0.0.1 that the app
 * reaches through the JVM proxy settings (http.proxyHost/http.proxyPort), so requests arrive with
 * absolute URIs; it routes by path and keeps everything in memory. Each answer is computed from the
 * request and that state. Signed requests (CometPassport.setPost: "...&appid=A&sign=md5(query+key)")
 * are checked against the keys given with addApp. The receipt check refuses unless acceptReceipts(true).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassportServer implements HttpHandler {
	static class Account {
		int uid;
		String name, password = "", nickname;
		boolean guest;
		long regtime = System.currentTimeMillis() / 1000;
		int logins;
		Account(int uid, String name) { this.uid = uid; this.name = name; this.nickname = name; }
	}

	static class Order {
		String id, amount, currency, svr, mark, level;
		int uid;
		boolean paid;
	}

	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, String> appKeys = new HashMap<>();
	private Map<String, Object> settings = new LinkedHashMap<>();
	private boolean acceptReceipts = false;
	private int nextUid = 100001, nextOrder = 1;
	private final Map<Integer, Account> accounts = new HashMap<>();
	private final Map<String, Integer> byName = new HashMap<>();
	/** "guest:<did>", "device:<did>", "fb:<id>", "google:<mail>", "qq:<openid>", "<type>:<id>" -> uid */
	private final Map<String, Integer> byKey = new HashMap<>();
	private final Map<String, Integer> sids = new HashMap<>();
	private final Map<String, Order> orders = new HashMap<>();
	/** uid -> (facebook id -> "invite" or "friend") */
	private final Map<Integer, Map<String, String>> friends = new HashMap<>();
	/** uid -> share rewards given */
	private final Map<Integer, List<JSONObject>> shares = new HashMap<>();
	/** uid -> tip of a customer-service reply waiting to be read */
	private final Map<String, String> replies = new HashMap<>();

	public PassportServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this);
	}

	public void start() { http.start(); }
	public void stop() { http.stop(0); }
	public int port() { return http.getAddress().getPort(); }

	/** An app the servers know, with the key its requests are signed with. */
	public synchronized void addApp(String appid, String appkey) { appKeys.put(appid, appkey); }
	/** The settings /api/appinfo answers (third_pay, is_admob, ad_unit_id, duration, txwy_ad_url, ...). */
	public synchronized void setAppSettings(Map<String, Object> s) { settings = new LinkedHashMap<>(s); }
	public synchronized void acceptReceipts(boolean accept) { acceptReceipts = accept; }
	/** A customer-service reply waiting for the account uid. */
	public synchronized void setReply(String uid, String tip) { replies.put(uid, tip); }

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			String raw = ex.getRequestURI().getRawQuery();
			if ("POST".equals(ex.getRequestMethod())) {
				raw = read(ex.getRequestBody());
			}
			raw = raw == null ? "" : raw;
			Map<String, String> q = parse(raw);
			System.out.println("PassportServer " + ex.getRequestMethod() + " " + host + path + " " + raw);
			switch (path) {
			case "/srv/getorder.ashx": json(ex, getOrder(q)); return;
			case "/pay/googleplay/callback.ashx": json(ex, receipt(q)); return;
			case "/api/adwall": json(ex, adwall(q)); return;
			case "/login": redirect(ex, q.get("continue")); return;
			case "/api/third_signin/done": thirdDone(ex, host, q); return;
			case "/pay/confirm": payConfirm(ex, q); return;
			case "/Question/": page(ex, "Question", "<p>" + esc(q.toString()) + "</p>"); return;
			}
			String refused = checkSign(raw, q);
			if (refused != null) {
				if (path.startsWith("/api/")) json(ex, fail(1001, refused)); else page(ex, "Refused", esc(refused));
				return;
			}
			switch (path) {
			case "/api/appinfo": json(ex, appinfo()); return;
			case "/api/signup": json(ex, signup(q)); return;
			case "/api/signin": json(ex, signin(q)); return;
			case "/api/guest": json(ex, byDevice("guest:", q.get("did"), true)); return;
			case "/api/device": json(ex, byDevice("device:", q.get("did"), false)); return;
			case "/api/guestbind": json(ex, guestbind(q)); return;
			case "/api/sid": json(ex, bySid(q.get("sid"))); return;
			case "/api/fbid": json(ex, third("fb:", q.get("fbid"))); return;
			case "/api/google": json(ex, third("google:", q.get("email"))); return;
			case "/api/qq": json(ex, third("qq:", q.get("openid"))); return;
			case "/api/bindfb": json(ex, bindfb(q)); return;
			case "/api/friends": json(ex, friendList(q)); return;
			case "/api/sync_friends": json(ex, syncFriends(q)); return;
			case "/api/rewards": json(ex, rewards(q)); return;
			case "/api/share": json(ex, share(q)); return;
			case "/api/reply": json(ex, reply(host, q)); return;
			case "/api/third_signin": thirdPage(ex, q); return;
			case "/internal/appcheck": page(ex, "App check", "<p>sign ok</p><p>" + esc(q.toString()) + "</p>"); return;
			case "/pay/": payPage(ex, q); return;
			}
			send(ex, 404, "text/plain", "no such page: " + path);
		} catch (JSONException e) {
			send(ex, 500, "text/plain", e.toString());
		}
	}

	// ---- passport ----

	private JSONObject appinfo() throws JSONException {
		JSONObject r = ok();
		for (Map.Entry<String, Object> e : settings.entrySet()) r.put(e.getKey(), e.getValue());
		return r;
	}

	private JSONObject signup(Map<String, String> q) throws JSONException {
		String name = q.getOrDefault("username", ""), pass = q.getOrDefault("password", "");
		if (name.isEmpty() || pass.isEmpty()) return fail(2, "username and password are required");
		if (byName.containsKey(name)) return fail(3, "the name " + name + " is taken");
		Account a = create(name, false);
		a.password = pass;
		return signedIn(a);
	}

	private JSONObject signin(Map<String, String> q) throws JSONException {
		Integer uid = byName.get(q.getOrDefault("username", ""));
		if (uid == null) return fail(4, "no account named " + q.get("username"));
		Account a = accounts.get(uid);
		if (a.password.isEmpty() || !a.password.equals(q.get("password"))) return fail(5, "wrong password");
		return signedIn(a);
	}

	private JSONObject byDevice(String kind, String did, boolean guest) throws JSONException {
		if (did == null || did.isEmpty()) return fail(2, "no device id");
		Integer uid = byKey.get(kind + did);
		Account a = uid != null ? accounts.get(uid) : null;
		if (a == null) {
			a = create(null, guest);
			byKey.put(kind + did, a.uid);
		}
		return signedIn(a);
	}

	private JSONObject guestbind(Map<String, String> q) throws JSONException {
		Account a = session(q);
		if (a == null) return fail(6, "please sign in again");
		if (!a.guest) return fail(7, "this account is not a guest");
		String name = q.getOrDefault("username", ""), pass = q.getOrDefault("password", "");
		if (name.isEmpty() || pass.isEmpty()) return fail(2, "username and password are required");
		Integer other = byName.get(name);
		if (other != null && other != a.uid) return fail(3, "the name " + name + " is taken");
		byName.remove(a.name);
		a.name = name;
		a.nickname = name;
		a.password = pass;
		a.guest = false;
		byName.put(name, a.uid);
		byKey.entrySet().removeIf(e -> e.getKey().startsWith("guest:") && e.getValue() == a.uid);
		return signedIn(a);
	}

	private JSONObject bySid(String sid) throws JSONException {
		Integer uid = sid == null ? null : sids.get(sid);
		if (uid == null) return fail(6, "the sign-in has expired");
		return signedIn(accounts.get(uid));
	}

	private JSONObject third(String kind, String id) throws JSONException {
		if (id == null || id.isEmpty()) return fail(2, "no " + kind.substring(0, kind.length() - 1) + " id");
		Integer uid = byKey.get(kind + id);
		Account a = uid != null ? accounts.get(uid) : null;
		if (a == null) {
			a = create(null, false);
			a.nickname = id;
			byKey.put(kind + id, a.uid);
		}
		return signedIn(a);
	}

	private JSONObject bindfb(Map<String, String> q) throws JSONException {
		Account a = session(q);
		if (a == null) return fail(6, "please sign in again");
		String fbid = q.getOrDefault("fbid", "");
		if (fbid.isEmpty()) return fail(2, "no facebook id");
		Integer other = byKey.get("fb:" + fbid);
		if (other != null && other != a.uid) return fail(8, "this facebook account is bound to another account");
		byKey.put("fb:" + fbid, a.uid);
		return ok().put("openid", fbid).put("uid", a.uid);
	}

	private JSONObject friendList(Map<String, String> q) throws JSONException {
		Account a = session(q);
		if (a == null) return fail(6, "please sign in again");
		JSONArray list = new JSONArray();
		for (Map.Entry<String, String> f : friends.getOrDefault(a.uid, new HashMap<>()).entrySet()) {
			Integer uid = byKey.get("fb:" + f.getKey());
			list.put(new JSONObject().put("fbid", f.getKey()).put("type", f.getValue()).put("uid", uid == null ? 0 : uid));
		}
		return ok().put("list", list);
	}

	private JSONObject syncFriends(Map<String, String> q) throws JSONException {
		Account a = session(q);
		if (a == null) return fail(6, "please sign in again");
		Map<String, String> mine = friends.computeIfAbsent(a.uid, k -> new LinkedHashMap<>());
		int added = 0;
		for (String id : q.getOrDefault("ids", "").split(",")) {
			if (!id.isEmpty() && mine.put(id, q.getOrDefault("type", "friend")) == null) added++;
		}
		return ok().put("msg", added + " added").put("count", mine.size());
	}

	/** One reward per invited friend who has an account now, and one per share on that server. */
	private JSONObject rewards(Map<String, String> q) throws JSONException {
		Account a = session(q);
		if (a == null) return fail(6, "please sign in again");
		String svr = q.getOrDefault("svrid", "");
		JSONArray list = new JSONArray();
		for (Map.Entry<String, String> f : friends.getOrDefault(a.uid, new HashMap<>()).entrySet()) {
			Integer uid = byKey.get("fb:" + f.getKey());
			if ("invite".equals(f.getValue()) && uid != null)
				list.put(new JSONObject().put("type", "invite").put("fbid", f.getKey()).put("uid", uid).put("svrid", svr));
		}
		for (JSONObject s : shares.getOrDefault(a.uid, new ArrayList<>())) {
			if (svr.equals(s.optString("svrid"))) list.put(s);
		}
		return ok().put("list", list);
	}

	private JSONObject share(Map<String, String> q) throws JSONException {
		Account a = session(q);
		if (a == null) return fail(6, "please sign in again");
		List<JSONObject> mine = shares.computeIfAbsent(a.uid, k -> new ArrayList<>());
		mine.add(new JSONObject().put("type", "share").put("svrid", q.getOrDefault("svrid", "")).put("time", System.currentTimeMillis() / 1000));
		return ok().put("count", mine.size());
	}

	private JSONObject reply(String host, Map<String, String> q) throws JSONException {
		Account a = session(q);
		if (a == null) return fail(6, "please sign in again");
		String tip = replies.remove(String.valueOf(a.uid));
		if (tip == null) return ok();
		return ok().put("tip", tip).put("url", "http://" + host + "/Question/?type=reply&uid=" + a.uid);
	}

	private JSONObject adwall(Map<String, String> q) throws JSONException {
		if (!appKeys.containsKey(q.get("appid"))) return fail(1001, "unknown app");
		if (!settings.containsKey("tapjoy_id") || !settings.containsKey("tapjoy_key")) return fail(9, "no ad wall for this app");
		return ok().put("id", settings.get("tapjoy_id")).put("key", settings.get("tapjoy_key"));
	}

	private void thirdPage(HttpExchange ex, Map<String, String> q) throws IOException {
		String type = esc(q.getOrDefault("type", ""));
		page(ex, "Sign in with " + type, "<form action=\"/api/third_signin/done\" method=\"get\">"
				+ "<input type=\"hidden\" name=\"type\" value=\"" + type + "\"/>"
				+ type + " id: <input name=\"id\"/><input type=\"submit\"/></form>");
	}

	private void thirdDone(HttpExchange ex, String host, Map<String, String> q) throws IOException, JSONException {
		String type = q.getOrDefault("type", "third");
		JSONObject r = third((type.equals("facebook") ? "fb" : type) + ":", q.get("id"));
		if (r.getInt("ret") != 0) { page(ex, "Refused", esc(r.getString("msg"))); return; }
		redirect(ex, "http://" + host + "/api_third_signin?sid=" + r.getString("sid"));
	}

	// ---- pay ----

	private JSONObject getOrder(Map<String, String> q) throws JSONException {
		Integer uid = parseInt(q.get("passportid"));
		if (uid == null || !accounts.containsKey(uid)) return fail(1, "unknown passport id");
		if (q.getOrDefault("amount", "").isEmpty()) return fail(2, "no amount");
		Order o = order(uid, q.get("serverId"), q.get("mark"), q.get("level"));
		o.amount = q.get("amount");
		o.currency = q.get("currency");
		return new JSONObject().put("ret", 0).put("Msg", o.id);
	}

	private JSONObject receipt(Map<String, String> q) throws JSONException {
		if (!acceptReceipts) return fail(1, "receipt refused");
		JSONObject receipt = new JSONObject(q.getOrDefault("receipt", "{}"));
		JSONObject data = new JSONObject(receipt.optString("INAPP_PURCHASE_DATA", "{}"));
		String payload = data.optString("developerPayload", "");
		String id = payload.startsWith("{") ? new JSONObject(payload).optString("orderid") : "";
		Order o = orders.get(id);
		if (o == null) return fail(2, "unknown order");
		if (o.paid) return fail(3, "order already paid");
		o.paid = true;
		return ok().put("orderid", o.id);
	}

	private void payPage(HttpExchange ex, Map<String, String> q) throws IOException {
		Integer uid = parseInt(q.get("uid"));
		if (uid == null || !q.getOrDefault("sid", "").equals(sidOf(uid))) { page(ex, "Refused", "please sign in again"); return; }
		Order o = order(uid, q.get("svrid"), q.get("mark"), q.get("level"));
		o.amount = q.get("totalfee");
		page(ex, "Pay", "<p>order " + o.id + " server " + esc(o.svr) + " level " + esc(o.level) + "</p>"
				+ "<a href=\"/pay/confirm?order=" + o.id + "\">pay</a> "
				+ "<a href=\"comet://sdk_googleplay_payment\">Google Play</a>");
	}

	private void payConfirm(HttpExchange ex, Map<String, String> q) throws IOException {
		Order o = orders.get(q.getOrDefault("order", ""));
		if (o == null) { page(ex, "Refused", "unknown order"); return; }
		o.paid = true;
		redirect(ex, "comet://sdk_payment_callback?orderid=" + o.id);
	}

	private Order order(int uid, String svr, String mark, String level) {
		Order o = new Order();
		o.id = String.format("%d%06d", uid, nextOrder++);
		o.uid = uid;
		o.svr = svr;
		o.mark = mark;
		o.level = level;
		orders.put(o.id, o);
		return o;
	}

	// ---- state helpers ----

	private Account create(String name, boolean guest) {
		Account a = new Account(nextUid++, name);
		if (name == null) a.name = a.nickname = (guest ? "guest" : "user") + a.uid;
		a.guest = guest;
		accounts.put(a.uid, a);
		byName.put(a.name, a.uid);
		return a;
	}

	/** A new sid for the account; its earlier sid ends. */
	private JSONObject signedIn(Account a) throws JSONException {
		sids.values().removeIf(uid -> uid == a.uid);
		byte[] b = new byte[16];
		random.nextBytes(b);
		String sid = hex(b);
		sids.put(sid, a.uid);
		a.logins++;
		JSONObject data = new JSONObject().put("nickname", a.nickname).put("regtime", a.regtime).put("logintimes", a.logins);
		return ok().put("uid", a.uid).put("uname", a.name).put("sid", sid).put("isguest", a.guest)
				.put("inviter_uid", 0).put("data", data);
	}

	private Account session(Map<String, String> q) {
		Integer uid = q.get("sid") == null ? null : sids.get(q.get("sid"));
		return uid != null && String.valueOf(uid).equals(q.get("uid")) ? accounts.get(uid) : null;
	}

	/** The uid of the account with this name, or null. */
	public synchronized Integer uidOf(String name) { return byName.get(name); }

	/** The account's live sid, or null. */
	public synchronized String sidOf(int uid) {
		for (Map.Entry<String, Integer> e : sids.entrySet()) if (e.getValue() == uid) return e.getKey();
		return null;
	}

	/** null when the request is signed with its app's key, else why not. */
	private String checkSign(String raw, Map<String, String> q) {
		int at = raw.lastIndexOf("&sign=");
		if (at < 0) return "not signed";
		String key = appKeys.get(q.get("appid"));
		if (key == null) return "unknown app " + q.get("appid");
		if (!md5(raw.substring(0, at) + key).equals(raw.substring(at + 6))) return "bad sign";
		return null;
	}

	// ---- HTTP helpers ----

	private static JSONObject ok() throws JSONException { return new JSONObject().put("ret", 0).put("msg", "ok"); }
	private static JSONObject fail(int ret, String msg) throws JSONException { return new JSONObject().put("ret", ret).put("msg", msg); }

	private static Integer parseInt(String s) {
		try { return Integer.valueOf(s); } catch (NumberFormatException e) { return null; }
	}

	private static Map<String, String> parse(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static void json(HttpExchange ex, JSONObject o) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", o.toString());
	}

	private static void page(HttpExchange ex, String title, String body) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + esc(title) + "</title></head><body>" + body + "</body></html>");
	}

	private static void redirect(HttpExchange ex, String to) throws IOException {
		if (to == null || to.isEmpty()) { send(ex, 400, "text/plain", "no target"); return; }
		ex.getResponseHeaders().set("Location", to);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}
}
