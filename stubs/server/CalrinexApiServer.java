// Stand-in for the Calrinex API server (a game's server that cannot be had here), on 127.0.0.1.
// It keeps real state from the requests it gets: accounts with their ucis, passwords, access tokens
// and invite codes; friends; scores per stage and weekly period; names, icons, presents and
// invitations. It answers the JSON that com.calrinex.HttpAPIAccessor parses, hands an RSA public
// key at login and reads the sent score with its private key. Point the app at it with the system
// property calrinex.baseHost (see start()).
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CalrinexApiServer implements HttpHandler {
	private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
	private static CalrinexApiServer running;

	private final SecureRandom random = new SecureRandom();
	private final KeyPair keys;
	private final HttpServer http;
	private String maintenance;

	private final List<Account> accounts = new ArrayList<Account>();
	private final Map<String, Account> byUci = new HashMap<String, Account>();
	private final Map<String, Account> byToken = new HashMap<String, Account>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	/** related apps: id -> {packageName, className} */
	private final TreeMap<String, String[]> apps = new TreeMap<String, String[]>();
	private int presentCount;

	static class Account {
		int id;
		String password;
		String token;
		String inviteCode;
		String invitedBy;
		String name = "";
		byte[] icon;
		long iconUpdatedAt;
		String changePasswordCode;
		final Set<String> ucis = new LinkedHashSet<String>();
		final Set<Account> friends = new LinkedHashSet<Account>();
		final Set<String> games = new LinkedHashSet<String>();
		/** "stage@period" -> best score, and the last score's comment per stage */
		final Map<String, Integer> scores = new HashMap<String, Integer>();
		final Map<String, String> comments = new HashMap<String, String>();
		String lastStage = "";
		final List<JSONObject> presents = new ArrayList<JSONObject>();
		final List<JSONObject> deleted = new ArrayList<JSONObject>();
	}

	private CalrinexApiServer() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this);
		http.start();
	}

	/** Starts the server once for this process and points calrinex.baseHost at it. */
	public static synchronized CalrinexApiServer start() throws Exception {
		if (running == null) {
			running = new CalrinexApiServer();
			System.setProperty("calrinex.baseHost", running.baseUrl());
		}
		return running;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** Puts the server into maintenance with that message (null ends it). */
	public static void setMaintenance(String message) {
		synchronized (running) {
			running.maintenance = message;
		}
	}

	/** Registers another game of the catalog, shown as a related app. */
	public static void addApp(String id, String packageName, String className) {
		synchronized (running) {
			running.apps.put(id, new String[] { packageName, className });
		}
	}

	/** The code that the SMS to this phone number carried. */
	public static String smsCode(String phoneNumber) {
		synchronized (running) {
			return running.smsCodes.get(phoneNumber);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = read(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath().replaceFirst("^/v1.0", "");
		Map<String, String> form = new HashMap<String, String>();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			for (String pair : new String(body, "UTF-8").split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		byte[] answer;
		String type = "application/json";
		try {
			synchronized (this) {
				Account me = byToken.get(exchange.getRequestHeaders().getFirst("x_calrinex_access_token"));
				Object result = maintenance != null ? ng("maintenance", maintenance) : answer(path, form, body, me);
				if (result instanceof byte[]) {
					answer = (byte[]) result;
					type = "image/png";
				} else {
					answer = result.toString().getBytes("UTF-8");
				}
			}
		} catch (Exception e) {
			answer = ("{\"status\":\"ng\",\"message\":\"invalid parameter\"}").getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private Object answer(String path, Map<String, String> form, byte[] body, Account me) throws Exception {
		if (path.equals("/register") || path.equals("/login") || path.equals("/registerPhoneNumberBySecret")) {
			return login(path, form);
		} else if (path.equals("/verifyPhoneNumber")) {
			String code = String.valueOf(1000 + random.nextInt(9000));
			smsCodes.put(form.get("phoneNumber"), code);
			System.out.println("CalrinexApiServer: SMS to " + form.get("phoneNumber") + ": " + code);
			return ok();
		} else if (path.startsWith("/appBanner/")) {
			String id = path.split("/")[2];
			return apps.containsKey(id) ? Png.solid(path.endsWith("portrait") ? 80 : 320,
					path.endsWith("portrait") ? 320 : 80, apps.headMap(id).size()) : new byte[0];
		} else if (me == null) {
			return ng("ng", "auth failed");
		} else if (path.equals("/passwordChangeCode")) {
			me.changePasswordCode = String.valueOf(100000 + random.nextInt(900000));
			return ok().put("code", me.changePasswordCode);
		} else if (path.equals("/addUciForLogin")) {
			Account owner = byUci.get(form.get("uci"));
			if (owner != null && owner != me) {
				return ng("ng", "already binded");
			}
			me.ucis.add(form.get("uci"));
			byUci.put(form.get("uci"), me);
			return ok().put("accessToken", me.token);
		} else if (path.equals("/unbindUci") || path.equals("/unbindFacebookAccount")) {
			for (String uci : new ArrayList<String>(me.ucis)) {
				if (uci.equals(form.get("uci")) || (form.get("uci") == null && uci.startsWith("facebook:"))) {
					me.ucis.remove(uci);
					byUci.remove(uci);
				}
			}
			return ok();
		} else if (path.equals("/updateGraph")) {
			for (String uci : form.get("ucis").split(",")) {
				Account friend = byUci.get(uci);
				if (friend != null && friend != me) {
					me.friends.add(friend);
					friend.friends.add(me);
				}
			}
			return ok();
		} else if (path.equals("/friends")) {
			JSONArray list = new JSONArray();
			for (Account friend : me.friends) {
				list.put(user(friend).put("usingApp", !friend.games.isEmpty()));
			}
			return ok().put("friends", list);
		} else if (path.equals("/sendScore")) {
			return sendScore(form, me);
		} else if (path.equals("/rankingPeriod") || path.equals("/rankingPeriodAndStage")
				|| path.equals("/rankingGlobal") || path.equals("/rankingStage")) {
			String stage = form.containsKey("stage") ? form.get("stage") : "";
			long period = period(System.currentTimeMillis()) - ("previous".equals(form.get("type")) ? 1 : 0);
			return ranking(path.equals("/rankingGlobal") ? accounts : circle(me), stage, period, "ranking", me);
		} else if (path.equals("/friendLastScores")) {
			String stage = form.get("stage") != null ? form.get("stage") : me.lastStage;
			return ranking(circle(me), stage, period(System.currentTimeMillis()), "scores", me);
		} else if (path.equals("/addCommentToLastScore")) {
			me.comments.put(form.get("stage") != null ? form.get("stage") : me.lastStage, form.get("comment"));
			return ok();
		} else if (path.equals("/updateDisplayName")) {
			me.name = form.get("displayName");
			return ok();
		} else if (path.equals("/displayName")) {
			Account who = find(form.get("calrinexId"));
			return who == null ? ng("ng", "invalid parameter") : ok().put("displayName", who.name);
		} else if (path.equals("/updateIcon")) {
			me.icon = body;
			me.iconUpdatedAt = System.currentTimeMillis();
			return ok();
		} else if (path.startsWith("/icon/")) {
			Account who = find(path.substring("/icon/".length()));
			return who == null || who.icon == null ? new byte[0] : who.icon;
		} else if (path.equals("/allIcons")) {
			return allIcons(form.get("calrinexIds"));
		} else if (path.equals("/relatedItems")) {
			return relatedItems(me);
		} else if (path.equals("/sendPresent")) {
			Account to = find(form.get("to"));
			if (to == null || to == me) {
				return ng("ng", "invalid parameter");
			}
			to.presents.add(new JSONObject().put("id", String.valueOf(++presentCount))
					.put("category", form.get("category")).put("content", form.get("content"))
					.put("presentAt", System.currentTimeMillis()).put("friend", user(me)));
			return ok();
		} else if (path.equals("/presents")) {
			return ok().put("presents", new JSONArray(me.presents));
		} else if (path.equals("/receivePresent") || path.equals("/deletePresent")) {
			for (JSONObject present : me.presents) {
				if (present.getString("id").equals(form.get("present"))) {
					me.presents.remove(present);
					if (path.equals("/deletePresent")) {
						me.deleted.add(present);
					}
					return ok();
				}
			}
			return ng("ng", "invalid parameter");
		} else if (path.equals("/restorePresents")) {
			me.presents.addAll(me.deleted);
			me.deleted.clear();
			return ok();
		} else if (path.equals("/registerInvitationCode")) {
			Account introducer = null;
			for (Account a : accounts) {
				if (a.inviteCode.equals(form.get("code"))) {
					introducer = a;
				}
			}
			if (introducer == null || introducer == me) {
				return ng("ng", "invalid parameter");
			} else if (me.invitedBy != null) {
				return ng("ng", "already invited");
			}
			me.invitedBy = introducer.inviteCode;
			me.friends.add(introducer);
			introducer.friends.add(me);
			return ok();
		}
		return ng("ng", "invalid parameter");
	}

	private JSONObject login(String path, Map<String, String> form) throws Exception {
		if (form.get("gameToken") == null || form.get("gameToken").length() == 0) {
			return ng("ng", "invalid gametoken");
		}
		String uci = form.get("id");
		Account account = byUci.get(uci);
		if (path.equals("/registerPhoneNumberBySecret")
				&& !form.get("code").equals(smsCodes.get(form.get("phoneNumber")))) {
			return ng("ng", "invalid password");
		}
		if (path.equals("/login")) {
			if (account == null) {
				return ng("ng", "not registered");
			}
			String code = form.get("changePasswordCode");
			if (code != null && code.equals(account.changePasswordCode)) {
				account.password = form.get("password");
				account.changePasswordCode = null;
			} else if (!account.password.equals(form.get("password"))) {
				return ng("ng", "invalid password");
			}
		} else if (account != null && !"force".equals(form.get("force"))) {
			return ng("ng", "already registered");
		} else if (account == null) {
			account = new Account();
			account.id = accounts.size() + 1;
			account.inviteCode = Integer.toString(100000 + random.nextInt(900000), 36).toUpperCase();
			account.ucis.add(uci);
			accounts.add(account);
			byUci.put(uci, account);
		}
		account.password = form.get("password");
		byToken.remove(account.token);
		account.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		byToken.put(account.token, account);
		account.games.add(form.get("gameKey"));
		return ok().put("accessToken", account.token).put("calrinexId", account.id)
				.put("inviteCode", account.inviteCode)
				.put("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()))
				.put("lastIconUpdatedAt", account.iconUpdatedAt).put("friendCount", account.friends.size())
				.put("ucis", new JSONArray(account.ucis)).put("rankingPeriodType", "weekly")
				.put("rankingCloseDay", 0).put("rankingCloseDayOfWeek", 1).put("rankingCloseTime", "00:00")
				.put("rankingTimesStartNotificationDaily", 1).put("rankingTimesStartNotificationWeekly", 1)
				.put("rankingTimesStartNotificationMonthly", 1)
				.put("templateStartNewRanking1", "A new ranking has started!")
				.put("templateStartNewRanking2", "A new ranking has started! Beat %s!");
	}

	private JSONObject sendScore(Map<String, String> form, Account me) throws Exception {
		int score = Integer.parseInt(form.get("score"));
		if (!"rsa".equals(form.get("auth"))) {
			return ng("ng", "invalid parameter");
		}
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		String sealed = new String(cipher.doFinal(Base64.getMimeDecoder().decode(form.get("code"))), "UTF-8");
		if (Integer.parseInt(sealed) != score) {
			return ng("ng", "invalid parameter");
		}
		String stage = form.get("stage");
		String key = stage + "@" + period(System.currentTimeMillis());
		Integer best = me.scores.get(key);
		if (best == null || best < score) {
			me.scores.put(key, score);
		}
		me.lastStage = stage;
		return ranking("global".equals(form.get("result")) ? accounts : circle(me), stage,
				period(System.currentTimeMillis()), "ranking", me);
	}

	private JSONObject ranking(List<Account> who, String stage, long period, String listName, Account me)
			throws JSONException {
		List<Account> ranked = new ArrayList<Account>();
		for (Account a : who) {
			if (a.scores.containsKey(stage + "@" + period)) {
				ranked.add(a);
			}
		}
		final String key = stage + "@" + period;
		ranked.sort((a, b) -> b.scores.get(key) - a.scores.get(key));
		JSONArray list = new JSONArray();
		for (int i = 0; i < ranked.size(); i++) {
			Account a = ranked.get(i);
			String comment = a.comments.get(stage);
			list.put(new JSONObject().put("rank", i + 1).put("score", a.scores.get(key)).put("lastStage", a.lastStage)
					.put("isFriend", me.friends.contains(a))
					.put("friend", user(a).put("comment", comment == null ? "" : comment)));
		}
		SimpleDateFormat limit = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return ok().put("currentRankingTimeLimit", limit.format(new Date((period(System.currentTimeMillis()) + 1) * WEEK)))
				.put(listName, list);
	}

	private JSONObject relatedItems(Account me) throws JSONException {
		JSONArray items = new JSONArray();
		int position = 0;
		for (Map.Entry<String, String[]> app : apps.entrySet()) {
			JSONArray friends = new JSONArray();
			for (Account friend : me.friends) {
				if (friend.games.contains(app.getKey())) {
					friends.put(user(friend));
				}
			}
			items.put(new JSONObject().put("type", "app").put("id", app.getKey())
					.put("androidPackageName", app.getValue()[0]).put("androidClassName", app.getValue()[1])
					.put("isUsing", me.games.contains(app.getKey())).put("friends", friends)
					.put("position", position++).put("size", 1)
					.put("showUntil", System.currentTimeMillis() + WEEK).put("showAsNewUntil", System.currentTimeMillis()));
		}
		return ok().put("nextUpdateAt", System.currentTimeMillis() + 60 * 60 * 1000).put("items", items);
	}

	private byte[] allIcons(String ids) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String[] list = ids.split(",");
		writeInt(out, list.length);
		for (String id : list) {
			Account who = find(id);
			byte[] icon = who == null || who.icon == null ? new byte[0] : who.icon;
			writeInt(out, Integer.parseInt(id));
			writeInt(out, icon.length);
			out.write(icon);
		}
		return out.toByteArray();
	}

	private static void writeInt(ByteArrayOutputStream out, int value) {
		for (int i = 0; i < 4; i++) {
			out.write((value >> (8 * i)) & 0xff);
		}
	}

	private static long period(long time) {
		return time / WEEK;
	}

	private List<Account> circle(Account me) {
		List<Account> circle = new ArrayList<Account>(me.friends);
		circle.add(me);
		return circle;
	}

	private Account find(String id) {
		for (Account a : accounts) {
			if (String.valueOf(a.id).equals(id)) {
				return a;
			}
		}
		return null;
	}

	private static JSONObject user(Account a) throws JSONException {
		return new JSONObject().put("calrinexId", a.id).put("uci", a.ucis.iterator().next())
				.put("displayName", a.name).put("lastIconUpdatedAt", a.iconUpdatedAt).put("option", "");
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", "ok");
	}

	private static JSONObject ng(String status, String message) throws JSONException {
		return new JSONObject().put("status", status).put("message", message);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
