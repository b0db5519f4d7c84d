// Stand-in for Twitter's OAuth 1.0a and REST service (a sign-in service that cannot be had here),
// on 127.0.0.1: request token, authorize (the browser step), access token, verify credentials,
// follower and friend ids, user lookup, status update. It signs in only the user that a test's or
// the example's own call to setUser has set. twitter4j and SocialPlugin reach it through the
// settings that start() sets.
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class TwitterServer implements HttpHandler {
	private static TwitterServer running;

	private final SecureRandom random = new SecureRandom();
	private final HttpServer http;
	/** user id -> name, and who follows whom */
	private final Map<Long, String> users = new LinkedHashMap<Long, String>();
	private final Map<Long, Set<Long>> following = new HashMap<Long, Set<Long>>();
	private final List<String> statuses = new ArrayList<String>();
	private Long signedIn;
	/** request token -> callback, verifier -> request token, access token -> user */
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Map<String, Long> accessTokens = new HashMap<String, Long>();
	/** consumer key -> the callback registered for the app */
	private final Map<String, String> apps = new HashMap<String, String>();

	private TwitterServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this);
		http.start();
	}

	/** Starts the server once for this process and points twitter4j's settings at it. */
	public static synchronized TwitterServer start() throws IOException {
		if (running == null) {
			running = new TwitterServer();
			String base = running.baseUrl();
			System.setProperty("twitter4j.restBaseURL", base + "1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
			System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
			System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
			System.setProperty("twitter.baseURL", base);
			// direct, not through the JVM's http.proxyHost (see HouseAdServer)
			System.setProperty("twitter4j.http.proxyHost", "");
		}
		return running;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** The Twitter user who signs in at the authorize step (null: nobody can). */
	public static void setUser(long id, String name) {
		synchronized (running) {
			running.users.put(id, name);
			running.signedIn = id;
		}
	}

	/** Another Twitter user who follows the signed-in user and is followed back. */
	public static void addFriend(long id, String name) {
		synchronized (running) {
			running.users.put(id, name);
			running.follows(running.signedIn, id);
			running.follows(id, running.signedIn);
		}
	}

	/** Registers an app with its callback, used when a request token asks for none. */
	public static void registerApp(String consumerKey, String callbackUrl) {
		synchronized (running) {
			running.apps.put(consumerKey, callbackUrl);
		}
	}

	/** The statuses posted so far. */
	public static List<String> statuses() {
		synchronized (running) {
			return new ArrayList<String>(running.statuses);
		}
	}

	private void follows(long who, long whom) {
		if (!following.containsKey(who)) {
			following.put(who, new LinkedHashSet<Long>());
		}
		following.get(who).add(whom);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), "&", params);
		parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "&", params);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			parse(auth.substring(6).replace("\"", ""), ", ?", params);
		}
		int status = 200;
		String answer;
		try {
			synchronized (this) {
				answer = answer(exchange.getRequestURI().getPath(), params, exchange);
			}
		} catch (JSONException e) {
			answer = null;
		}
		if (answer == null) {
			status = 401;
			answer = "{\"errors\":[{\"message\":\"Could not authenticate you\",\"code\":32}]}";
		} else if (exchange.getResponseHeaders().containsKey("Location")) {
			status = 302;
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String answer(String path, Map<String, String> params, HttpExchange exchange) throws JSONException {
		if (path.equals("/oauth/request_token")) {
			String token = "rt" + Long.toHexString(random.nextLong());
			String callback = params.get("oauth_callback");
			callbacks.put(token, callback != null ? callback : apps.get(params.get("oauth_consumer_key")));
			return "oauth_token=" + token + "&oauth_token_secret=" + Long.toHexString(random.nextLong())
					+ "&oauth_callback_confirmed=true";
		} else if (path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) {
			String token = params.get("oauth_token");
			if (signedIn == null || !callbacks.containsKey(token)) {
				return "<html><body>Sign in refused</body></html>";
			}
			String verifier = "v" + Long.toHexString(random.nextLong());
			verifiers.put(verifier, token);
			exchange.getResponseHeaders().set("Location",
					callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			return "";
		} else if (path.equals("/oauth/access_token")) {
			String token = verifiers.remove(params.get("oauth_verifier"));
			if (token == null || !token.equals(params.get("oauth_token"))) {
				return null;
			}
			String access = signedIn + "-" + Long.toHexString(random.nextLong());
			accessTokens.put(access, signedIn);
			return "oauth_token=" + access + "&oauth_token_secret=" + Long.toHexString(random.nextLong())
					+ "&user_id=" + signedIn + "&screen_name=user" + signedIn;
		}
		Long me = accessTokens.get(params.get("oauth_token"));
		if (me == null) {
			return null;
		} else if (path.equals("/1.1/account/verify_credentials.json")) {
			return user(me).toString();
		} else if (path.equals("/1.1/followers/ids.json") || path.equals("/1.1/friends/ids.json")) {
			long of = Long.parseLong(params.get("user_id"));
			JSONArray ids = new JSONArray();
			for (Map.Entry<Long, Set<Long>> f : following.entrySet()) {
				if (path.contains("followers") ? f.getValue().contains(of) : f.getKey() == of) {
					if (path.contains("followers")) {
						ids.put(f.getKey());
					} else {
						for (Long id : f.getValue()) {
							ids.put(id);
						}
					}
				}
			}
			return new JSONObject().put("ids", ids).put("next_cursor", 0).put("previous_cursor", 0).toString();
		} else if (path.equals("/1.1/users/lookup.json")) {
			JSONArray list = new JSONArray();
			for (String id : params.get("user_id").split(",")) {
				if (users.containsKey(Long.parseLong(id))) {
					list.put(user(Long.parseLong(id)));
				}
			}
			return list.toString();
		} else if (path.equals("/1.1/account/end_session.json")) {
			accessTokens.remove(params.get("oauth_token"));
			return user(me).toString();
		} else if (path.equals("/1.1/statuses/update.json")) {
			statuses.add(params.get("status"));
			return new JSONObject().put("id", statuses.size()).put("text", params.get("status"))
					.put("user", user(me)).toString();
		}
		return null;
	}

	private JSONObject user(long id) throws JSONException {
		return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("name", users.get(id))
				.put("screen_name", "user" + id).put("profile_image_url", baseUrl() + "image/" + id + "_mini.png")
				.put("created_at", "Thu Dec 10 00:00:00 +0000 2026");
	}

	private static void parse(String text, String separator, Map<String, String> into) throws IOException {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split(separator)) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}
}
