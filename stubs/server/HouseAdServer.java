// Stand-in for the house-ad archive server (http://.../dxsp/spif/primg/<apid>/NN), on 127.0.0.1.
// It answers as an HTTP proxy (absolute-URI requests), so the app's own URLs reach it through the
// JVM's http.proxyHost/http.proxyPort that start() sets. Each archive is a real zip (stored
// entries with the timestamp extra field that common zip tools write) holding banner.png, a
// placeholder of one solid colour, and linkUrl.txt, the banner's link.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HouseAdServer implements HttpHandler {
	private static HouseAdServer running;
	private final HttpServer http;
	/** apid -> archives 01, 02... */
	private final Map<String, List<byte[]>> archives = new HashMap<String, List<byte[]>>();

	private HouseAdServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this);
		http.start();
	}

	/** Starts the server once for this process and makes it the JVM's HTTP proxy. */
	public static synchronized HouseAdServer start() throws IOException {
		if (running == null) {
			running = new HouseAdServer();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(running.http.getAddress().getPort()));
		}
		return running;
	}

	/** Adds the next archive of apid: a banner of that size linking to linkUrl (null: no link file). */
	public static void addArchive(String apid, int width, int height, String linkUrl) throws IOException {
		synchronized (running) {
			if (!running.archives.containsKey(apid)) {
				running.archives.put(apid, new ArrayList<byte[]>());
			}
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			// each archive of an apid in its own colour, so that the next one shows as another
			files.put("banner.png", Png.solid(width, height, running.archives.get(apid).size()));
			if (linkUrl != null) {
				files.put("linkUrl.txt", linkUrl.getBytes("UTF-8"));
			}
			running.archives.get(apid).add(zip(files));
		}
	}

	static byte[] zip(Map<String, byte[]> files) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			ZipEntry entry = new ZipEntry(file.getKey());
			CRC32 crc = new CRC32();
			crc.update(file.getValue());
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(file.getValue().length);
			entry.setCrc(crc.getValue());
			entry.setLastModifiedTime(FileTime.fromMillis(System.currentTimeMillis()));
			zip.putNextEntry(entry);
			zip.write(file.getValue());
			zip.closeEntry();
		}
		zip.close();
		return out.toByteArray();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		byte[] body = null;
		synchronized (this) {
			// /dxsp/spif/primg/<apid>/<NN>
			if (path.length == 6 && path[4].length() > 0 && archives.containsKey(path[4]) && path[5].matches("\\d+")) {
				List<byte[]> list = archives.get(path[4]);
				int number = Integer.parseInt(path[5]);
				if (number >= 1 && number <= list.size()) {
					body = list.get(number - 1);
				}
			}
		}
		System.out.println("HouseAdServer: " + exchange.getRequestURI() + (body == null ? " -> 404" : " -> zip"));
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		if (body != null) {
			out.write(body);
		}
		out.close();
	}
}
