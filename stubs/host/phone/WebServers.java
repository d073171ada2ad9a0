/*
 * Stand-in for the app's web servers (wa.voiceservice.example, activation.example, api.example,
 * servers.example): one HTTPS server on this machine that the JVM reaches under those host names
 * (-Djdk.net.hosts.file, its own certificate trusted through -Djavax.net.ssl.trustStore). Each page
 * (the last part of the path, e.g. "register.ashx") is answered by a Page that computes the answer
 * from the request's form and the servers' own state.
 */
package phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServers {

	/** One page of the servers. */
	public interface Page {
		/** @return the response body for this request. */
		String answer(Map<String, String> form, Map<String, List<String>> headers) throws Exception;
	}

	private static final Map<String, Page> PAGES = new ConcurrentHashMap<String, Page>();
	private static HttpsServer sServer;

	public static void page(String name, Page page) {
		PAGES.put(name, page);
	}

	public static synchronized void start() {
		if (sServer != null) {
			return;
		}
		try {
			char[] password = "changeit".toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			InputStream in = WebServers.class.getClassLoader().getResourceAsStream("host/host.p12");
			keys.load(in, password);
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("host.ip", "127.0.0.1"), 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) {
					serve(exchange);
				}
			});
			server.start();
			sServer = server;
			AccountPages.install();
			SipServerPages.install();
			ContactPages.install();
			MessagePages.install();
			StorePages.install();
		} catch (Exception e) {
			throw new IllegalStateException("the replacement web servers cannot start", e);
		}
	}

	static Map<String, String> parseForm(String body) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static void serve(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().toString().split("\\?")[0];
			String name = path.substring(path.lastIndexOf('/') + 1);
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			Map<String, String> form = parseForm(body.toString("UTF-8"));
			int query = exchange.getRequestURI().toString().indexOf('?');
			if (query >= 0) {
				form.putAll(parseForm(exchange.getRequestURI().toString().substring(query + 1)));
			}
			Page page = PAGES.get(name);
			int status = 200;
			String answer;
			if (page == null) {
				status = 404;
				answer = "";
			} else {
				try {
					answer = page.answer(form, exchange.getRequestHeaders());
				} catch (Exception e) {
					status = 500;
					answer = "";
				}
			}
			byte[] out = answer.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			exchange.close();
		}
	}
}
