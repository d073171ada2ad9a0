/*
 * Stand-in for the app's web servers: the SIP servers list (balancing.ashx), the SIP server of each
 * login prefix.
 */
package phone;

import java.util.List;
import java.util.Map;

public class SipServerPages {

	/** {prefix, server}: the longest prefix of a login names the server it registers and is called on. */
	static final String[][] SERVERS = { { "48", "sip.example" }, { "4", "eu.sip.example" }, { "1", "us.sip.example" }, { "52", "eu.sip.example" } };

	static void install() {
		WebServers.page("balancing.ashx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) {
				StringBuilder json = new StringBuilder("{\"servers\":[");
				for (String[] s : SERVERS) {
					json.append(json.length() > 12 ? "," : "").append("{\"prefix\":\"").append(s[0]).append("\",\"dns\":\"").append(s[1]).append("\"}");
				}
				return json.append("]}").toString();
			}
		});
	}
}
