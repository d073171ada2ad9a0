/*
 * Stand-in for the app's web servers: balance, rates, check rate, promo codes, recharge amounts and phone numbers (DIDs).
 * The user's pages take the account's login and SIP password ("un", "up") of AccountPages; each account starts
 * with no credit and one DID number.
 */
package phone;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class StorePages {

	/** Call destinations: country (ISO), dialling prefix, name, rate per minute. */
	private static final String[][] CALL_RATES = { { "PL", "48", "Poland", "0.05" }, { "PL", "485", "Poland mobile", "0.09" },
			{ "DE", "49", "Germany", "0.04" }, { "DE", "4915", "Germany mobile", "0.15" }, { "GB", "44", "United Kingdom", "0.04" },
			{ "GB", "447", "United Kingdom mobile", "0.12" }, { "US", "1", "United States", "0.03" } };
	/** SMS rates: country (ISO), name, rate per message. */
	private static final String[][] SMS_RATES = { { "PL", "Poland", "0.12" }, { "DE", "Germany", "0.14" },
			{ "GB", "United Kingdom", "0.10" }, { "US", "United States", "0.08" } };
	/** Recharge amounts offered through the store. */
	private static final int[] AMOUNTS = { 10, 20, 50 };

	/** Promo codes not used yet and the credit each gives. */
	private static final Map<String, Double> PROMO_CODES = new ConcurrentHashMap<String, Double>();
	private static final Map<String, Double> BALANCES = new ConcurrentHashMap<String, Double>();
	private static final Map<String, List<String>> DIDS = new ConcurrentHashMap<String, List<String>>();
	private static int sNextDid = 1000001;

	/**
	 * Every rate, promo code and recharge amount here is a fixed constant, and balances, spent
	 * codes and DIDs live only in this process's maps, so unlike a live service nothing outlasts
	 * the JVM; install runs once per JVM because WebServers.start returns early once its server
	 * exists.
	 */
	static void install() {
		PROMO_CODES.put("FONUP5", 5.0);
		PROMO_CODES.put("FONUP10", 10.0);
		PROMO_CODES.put("FONUP20", 20.0);
		WebServers.page("rates.ashx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) {
				StringBuilder cr = new StringBuilder();
				for (String[] rate : CALL_RATES) {
					if (rate[0].equals(form.get("cc"))) {
						cr.append(cr.length() == 0 ? "" : ",").append(rate(rate[2], rate[3]));
					}
				}
				StringBuilder sr = new StringBuilder();
				for (String[] rate : SMS_RATES) {
					if (rate[0].equals(form.get("cc"))) {
						sr.append(sr.length() == 0 ? "" : ",").append(rate(rate[1], rate[2]));
					}
				}
				return "{\"cr\":[" + cr + "],\"sr\":[" + sr + "]}";
			}
		});
		WebServers.page("checkrate.ashx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) {
				String number = String.valueOf(form.get("n")).replaceFirst("^(\\+|00)", "");
				String[] best = null;
				for (String[] rate : CALL_RATES) {
					if (number.startsWith(rate[1]) && (best == null || rate[1].length() > best[1].length())) {
						best = rate;
					}
				}
				return best == null ? "{}" : "{\"r\":" + JSONObject.quote(best[3]) + "}";
			}
		});
		WebServers.page("balance.ashx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) {
				String account = account(form);
				return account == null ? "" : "{\"b\":\"" + money(balance(account)) + "\"}";
			}
		});
		WebServers.page("store.ashx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) throws Exception {
				String account = account(form);
				if (account == null) {
					return "500";
				}
				if ("dids".equals(form.get("sm"))) {
					StringBuilder dids = new StringBuilder();
					for (String did : dids(account)) {
						dids.append(dids.length() == 0 ? "" : ",").append(JSONObject.quote(did));
					}
					return "{\"dids\":[" + dids + "]}";
				}
				if (!"pin".equals(form.get("sm"))) {
					return "500";
				}
				Double credit = PROMO_CODES.remove(new JSONObject(form.get("pm")).getString("pin").trim().toUpperCase(Locale.US));
				if (credit == null) {
					return "455";
				}
				BALANCES.put(account, balance(account) + credit);
				return "200";
			}
		});
		WebServers.page("recharge.asmx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) throws Exception {
				List<String> action = headers.get("SOAPAction");
				// Only GetChargeAmounts is answered: any other SOAP action throws, which
				// WebServers turns into an HTTP 500 with an empty body, where a SOAP 1.1 service
				// answers a fault with HTTP 500 and a Fault envelope.
				if (action == null || !action.get(0).replace("\"", "").equals("http://api.example/GetChargeAmounts")) {
					throw new Exception("unknown SOAP action " + action);
				}
				StringBuilder amounts = new StringBuilder();
				for (int amount : AMOUNTS) {
					amounts.append("<ChargeAmount><Amount>").append(amount).append("</Amount><Description>")
							.append(amount).append(" z\u0142</Description></ChargeAmount>");
				}
				return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
						+ "<soap:Body><GetChargeAmountsResponse xmlns=\"http://api.example/\"><GetChargeAmountsResult>" + amounts
						+ "</GetChargeAmountsResult></GetChargeAmountsResponse></soap:Body></soap:Envelope>";
			}
		});
	}

	/** The login of the account that the form's credentials open, else null. */
	private static String account(Map<String, String> form) {
		synchronized (AccountPages.ACCOUNTS) {
			AccountPages.Account account = AccountPages.byLogin(form.get("un"));
			return account != null && account.sipPassword.equals(form.get("up")) ? account.login : null;
		}
	}

	private static String rate(String name, String rate) {
		return "{\"d\":" + JSONObject.quote(name) + ",\"r\":" + JSONObject.quote(rate) + "}";
	}

	private static String money(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	private static double balance(String account) {
		Double balance = BALANCES.get(account);
		return balance == null ? 0 : balance;
	}

	private static synchronized List<String> dids(String account) {
		List<String> dids = DIDS.get(account);
		if (dids == null) {
			dids = new ArrayList<String>();
			dids.add("4822" + sNextDid++);
			DIDS.put(account, dids);
		}
		return dids;
	}
}
