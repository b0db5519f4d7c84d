// Stand-in for the game's own app server, which keeps the GCM registrations that the app posts
// (com.obvirio.charisodx.GCMIntentService), on 127.0.0.1. start() points the service's
// urlRegister_/urlUnregister_ at it.
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AppServer implements HttpHandler {
	private static AppServer running;
	private final HttpServer http;
	private final Set<String> registrations = new LinkedHashSet<String>();

	private AppServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/gcm/", this);
		http.start();
	}

	public static synchronized AppServer start() throws IOException {
		if (running == null) {
			running = new AppServer();
			String base = "http://127.0.0.1:" + running.http.getAddress().getPort() + "/gcm/";
			com.obvirio.charisodx.GCMIntentService.urlRegister_ = base + "register/";
			com.obvirio.charisodx.GCMIntentService.urlUnregister_ = base + "unregister/";
		}
		return running;
	}

	/** The registration ids that the app has registered and not unregistered. */
	public static List<String> registrations() {
		synchronized (running) {
			return new ArrayList<String>(running.registrations);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		String id = null;
		for (String pair : body.split("&")) {
			if (pair.startsWith("id=")) {
				id = URLDecoder.decode(pair.substring(3), "UTF-8");
			}
		}
		boolean register = exchange.getRequestURI().getPath().endsWith("/register/");
		synchronized (this) {
			if (id != null && register) {
				registrations.add(id);
			} else if (id != null) {
				registrations.remove(id);
			}
		}
		byte[] answer = (id == null ? "NG" : "OK").getBytes("UTF-8");
		exchange.sendResponseHeaders(id == null ? 400 : 200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}
}
