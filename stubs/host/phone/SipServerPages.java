/*
 * Stand-in for the app's web servers: the SIP servers list (balancing.ashx), the SIP server of each
 * login prefix.
 */
package phone;

public class SipServerPages {

	/** {prefix, server}: the longest prefix of a login names the server it registers and is called on. */
	static final String[][] SERVERS = { { "48", "sip.example" }, { "4", "eu.sip.example" }, { "1", "us.sip.example" } };

	/** While set, the list is sent only once a test counts it down (or after a second). */
	public static volatile java.util.concurrent.CountDownLatch sHold;

	static void install() {
		WebServers.page("balancing.ashx", new WebServers.Page() {
			@Override
			public String answer(java.util.Map<String, String> form, java.util.Map<String, java.util.List<String>> headers) throws InterruptedException {
				java.util.concurrent.CountDownLatch hold = sHold;
				if (hold != null) {
					hold.await(1, java.util.concurrent.TimeUnit.SECONDS);
				}
				StringBuilder json = new StringBuilder("{\"servers\":[");
				for (String[] s : SERVERS) {
					json.append(json.length() > 12 ? "," : "").append("{\"prefix\":\"").append(s[0]).append("\",\"dns\":\"").append(s[1]).append("\"}");
				}
				return json.append("]}").toString();
			}
		});
	}
}
