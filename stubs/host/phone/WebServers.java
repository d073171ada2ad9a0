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
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServers {

	/** One page of the servers. */
	public interface Page {
		/** @return the response body for this request. */
		String answer(Map<String, String> form, Map<String, List<String>> headers) throws Exception;
	}

	private static final Map<String, Page> PAGES = new ConcurrentHashMap<String, Page>();
	private static HttpServer sServer;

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
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) {
					serve(exchange);
				}
			});
			server.start();
			front(ssl, System.getProperty("host.ip", "127.0.0.1"), server.getAddress().getPort());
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

	/**
	 * The HTTPS side on port 443. The code's URLs have paths like "//balancing.ashx", which the JDK's
	 * server takes for a host name; each request reaches the server with its path as "/balancing.ashx".
	 */
	private static void front(SSLContext ssl, String ip, final int port) throws IOException {
		final ServerSocket front = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName(ip));
		daemon(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket client = front.accept();
						final Socket inner = new Socket(InetAddress.getLoopbackAddress(), port);
						daemon(new Runnable() {
							@Override
							public void run() {
								try {
									InputStream in = inner.getInputStream();
									byte[] buf = new byte[4096];
									int n;
									while ((n = in.read(buf)) > 0) {
										client.getOutputStream().write(buf, 0, n);
									}
								} catch (IOException e) {
									// the client went away
								}
								close(client);
							}
						});
						daemon(new Runnable() {
							@Override
							public void run() {
								try {
									requests(new BufferedInputStream(client.getInputStream()), inner.getOutputStream());
								} catch (IOException e) {
									// the client went away
								}
								close(inner);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
	}

	private static void requests(InputStream in, java.io.OutputStream out) throws IOException {
		Pattern length = Pattern.compile("(?i)\r\ncontent-length: *(\\d+)");
		while (true) {
			StringBuilder head = new StringBuilder();
			int c = 0;
			while (head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0) {
				head.append((char) c);
			}
			if (c < 0) {
				return;
			}
			String h = head.toString().replaceFirst("^(\\S+ )//+", "$1/");
			out.write(h.getBytes("ISO-8859-1"));
			Matcher m = length.matcher(h);
			for (long n = m.find() ? Long.parseLong(m.group(1)) : 0; n > 0 && (c = in.read()) >= 0; n--) {
				out.write(c);
			}
			out.flush();
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "web servers");
		t.setDaemon(true);
		t.start();
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// closed already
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
