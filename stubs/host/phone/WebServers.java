/*
 * Stand-in for the app's web servers (wa.voiceservice.example, activation.example, api.example,
 * servers.example): one HTTPS server on this machine that the JVM reaches under those host names
 * (-Djdk.net.hosts.file, its own certificate trusted through -Djavax.net.ssl.trustStore). Each page
 * (the last part of the path, e.g. "register.ashx") is answered by a Page that computes the answer
 * from the request's form and the servers' own state.
 */
package phone;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServers {

	/** One page of the servers. */
	public interface Page {
		/** @return the response body for this request. */
		String answer(Map<String, String> form, Map<String, List<String>> headers) throws Exception;
	}

	/** The name of the threads that answer requests. */
	static final String REQUEST = "web servers request";
	private static final Map<String, Page> PAGES = new ConcurrentHashMap<String, Page>();
	private static ServerSocket sServer;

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
			// a plain HTTP/1.1 server: a page is found by the path's last part, so "//x.ashx" too
			final ServerSocket server = ssl.getServerSocketFactory().createServerSocket(443, 50,
					InetAddress.getByName(System.getProperty("host.ip", "127.0.0.1")));
			Thread accept = new Thread("web servers") {
				@Override
				public void run() {
					while (true) {
						try {
							final Socket socket = server.accept();
							Thread request = new Thread(REQUEST) {
								@Override
								public void run() {
									serve(socket);
								}
							};
							request.setDaemon(true);
							request.start();
						} catch (Exception e) {
							return;
						}
					}
				}
			};
			accept.setDaemon(true);
			accept.start();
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

	private static String readLine(InputStream in) throws Exception {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString("UTF-8");
	}

	private static void serve(Socket socket) {
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String target = readLine(in).split(" ")[1];
			Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			int length = 0;
			String line;
			while (!(line = readLine(in)).isEmpty()) {
				int colon = line.indexOf(':');
				String key = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (!headers.containsKey(key)) {
					headers.put(key, new ArrayList<String>());
				}
				headers.get(key).add(value);
				// Bodies are framed only by Content-Length, so a request sent with
				// Transfer-Encoding: chunked has its body left unread and gets an empty form,
				// where an HTTP/1.1 server must decode chunked bodies.
				if ("Content-Length".equalsIgnoreCase(key)) {
					length = Integer.parseInt(value);
				}
			}
			byte[] body = new byte[length];
			for (int done = 0; done < length;) {
				done += in.read(body, done, length - done);
			}
			String path = target.split("\\?")[0];
			String name = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> form = parseForm(new String(body, "UTF-8"));
			int query = target.indexOf('?');
			if (query >= 0) {
				form.putAll(parseForm(target.substring(query + 1)));
			}
			Page page = PAGES.get(name);
			int status = 200;
			String answer;
			if (page == null) {
				status = 404;
				answer = "";
			} else {
				try {
					answer = page.answer(form, headers);
				} catch (Exception e) {
					status = 500;
					answer = "";
				}
			}
			byte[] out = answer.getBytes("UTF-8");
			OutputStream os = socket.getOutputStream();
			// Every answer goes out as text/plain with Connection: close, so each request needs
			// its own connection, and the SOAP page's XML is labelled text/plain where a SOAP 1.1
			// service sends text/xml; every status but 200 gets the reason phrase Error.
			os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
					+ out.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			os.write(out);
			os.flush();
		} catch (Exception e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
				// closed already
			}
		}
	}
}
