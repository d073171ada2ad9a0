/*
 * Stand-in for the app's web servers: the account pages: ID sign-up, login and e-mail activation, number registration by SMS code or callback, feedback.
 * Each account gets a numeric SIP login, as the app reads logins: 51 for a number, 52 for an ID (a prefix of SipServerPages), then a running number.
 */
package phone;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AccountPages {

	/** SMS one device may ask for before "too many requests". */
	static final int MAX_SMS_PER_DEVICE = 3;
	/** Wrong codes a number may send before "too many attempts". */
	static final int MAX_CODE_TRIES = 3;

	static class Account {
		String login;
		String sipPassword;
		String password;
		String email;
		String activationCode;
		boolean activated;
	}

	static class Pending {
		String code;
		int tries;
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	/** ID accounts by ID, number accounts by country code + number. */
	static final Map<String, Account> ACCOUNTS = new HashMap<String, Account>();
	/** The activation code sent to each number (country code + number), by SMS or callback. */
	static final Map<String, Pending> PENDING = new HashMap<String, Pending>();
	static final Map<String, String> SESSIONS = new HashMap<String, String>();
	static final Map<String, Integer> SMS_PER_DEVICE = new HashMap<String, Integer>();
	static final List<String> CALLBACKS = new ArrayList<String>();
	/** The last login's number, after its two-digit prefix. */
	static int sLastLogin = 1000;

	static void install() {
		WebServers.page("numreg.ashx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) {
				return numreg(form);
			}
		});
		WebServers.page("smsstate.ashx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) {
				synchronized (ACCOUNTS) {
					return SESSIONS.containsKey(form.get("s")) ? "SENT" : "FAILED";
				}
			}
		});
		WebServers.page("numact.ashx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) {
				return numact(form);
			}
		});
		WebServers.page("feedback.ashx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) {
				return isEmail(form.get("em")) ? "200" : "400";
			}
		});
		WebServers.page("register.ashx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) {
				return register(form.get("un"), form.get("up"), form.get("em"));
			}
		});
		WebServers.page("aa.ashx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) {
				synchronized (ACCOUNTS) {
					for (Account account : ACCOUNTS.values()) {
						if (account.activationCode != null && account.activationCode.equals(form.get("ac"))) {
							account.activated = true;
							return "200";
						}
					}
				}
				return "405";
			}
		});
		WebServers.page("authorize.ashx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) {
				synchronized (ACCOUNTS) {
					String un = form.get("un") == null ? "" : form.get("un");
					Account account = ACCOUNTS.get(un.matches("[+\\d ()-]+") ? un.replaceAll("\\D", "") : un);
					if (account == null || !account.password.equals(form.get("up"))) {
						return "406";
					}
					if (!account.activated) {
						return "445";
					}
					return "{\"l\":\"" + account.login + "\",\"p\":\"" + account.sipPassword + "\"}";
				}
			}
		});
	}

	static boolean isEmail(String email) {
		return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	private static String random(int digits) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits; i++) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}

	/** Step one: code -1 sends the code by SMS and answers a session, -2 calls the number and answers 201. */
	static String numreg(Map<String, String> form) {
		String nr = form.get("nr") == null ? "" : form.get("nr");
		String cc = form.get("cc") == null ? "" : form.get("cc");
		if (!nr.matches("\\d{5,15}") || !cc.matches("\\d{1,4}")) {
			return "400";
		}
		String number = cc + nr;
		synchronized (ACCOUNTS) {
			Account owner = ACCOUNTS.get(number);
			if ("1".equals(form.get("add")) && owner != null) {
				return owner.login.equals(form.get("un")) ? "410" : "409";
			}
			Pending pending = new Pending();
			pending.code = random(4);
			if ("-2".equals(form.get("code"))) {
				if (CALLBACKS.contains(number)) {
					return "403";
				}
				CALLBACKS.add(number);
				PENDING.put(number, pending);
				Phone.NOTICES.add("the phone rings: FONup calls +" + number + " and reads the code " + pending.code);
				return "201";
			}
			if (!"-1".equals(form.get("code"))) {
				return "400";
			}
			Integer sent = SMS_PER_DEVICE.get(form.get("udid"));
			sent = sent == null ? 1 : sent + 1;
			if (sent > MAX_SMS_PER_DEVICE) {
				return "429";
			}
			SMS_PER_DEVICE.put(form.get("udid"), sent);
			PENDING.put(number, pending);
			String session = random(12);
			SESSIONS.put(session, number);
			Phone.SMS_OUTBOX.add(new String[] { "FONup", "Twoj kod FONup to: " + pending.code });
			return "{\"s\":\"" + session + "\"}";
		}
	}

	/** The account with that login, else null; call holding ACCOUNTS. */
	static Account byLogin(String login) {
		for (Account account : ACCOUNTS.values()) {
			if (account.login.equals(login)) {
				return account;
			}
		}
		return null;
	}

	/** Step two: checks the code, then creates or finds the number's account (adds the number to account un for add=1). */
	static String numact(Map<String, String> form) {
		String number = form.get("cc") + form.get("nr");
		synchronized (ACCOUNTS) {
			Pending pending = PENDING.get(number);
			if (pending == null) {
				return "405";
			}
			if (pending.tries >= MAX_CODE_TRIES) {
				return "429";
			}
			if (!pending.code.equals(form.get("ac"))) {
				pending.tries++;
				return "405";
			}
			PENDING.remove(number);
			Account account = ACCOUNTS.get(number);
			if ("1".equals(form.get("add"))) {
				account = byLogin(form.get("un"));
			}
			boolean existed = account != null;
			if (account == null) {
				if ("1".equals(form.get("add"))) {
					return "400";
				}
				account = new Account();
				account.login = "51" + ++sLastLogin;
				account.sipPassword = random(10);
				account.activated = true;
			}
			account.password = form.get("up");
			account.email = form.get("em");
			ACCOUNTS.put(number, account);
			return "{\"l\":\"" + account.login + "\",\"p\":\"" + account.sipPassword + "\",\"e\":" + (existed ? 1 : 0) + "}";
		}
	}

	/** Sign-up by ID: the account waits for the link that the e-mail carries. */
	static String register(String id, String password, String email) {
		if (!isEmail(email)) {
			return "410";
		}
		synchronized (ACCOUNTS) {
			if (ACCOUNTS.containsKey(id)) {
				return "408";
			}
			for (Account a : ACCOUNTS.values()) {
				if (email.equalsIgnoreCase(a.email)) {
					return "409";
				}
			}
			Account account = new Account();
			account.login = "52" + ++sLastLogin;
			account.password = password;
			account.email = email;
			account.sipPassword = random(10);
			account.activationCode = random(16);
			ACCOUNTS.put(id, account);
			Phone.NOTICES.add("e-mail to " + email + ": to activate " + id + " open https://activation.example/activate?code=" + account.activationCode);
			return "201";
		}
	}
}
