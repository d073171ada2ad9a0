/*
 * Stand-in for the app's web servers: contact synchronisation and avatars.
 *   contacts.ashx  pb={"phones":[{"id","n"}]} (numbers in international form without the plus)
 *                  -> {"phones":[{"id","n","l","os"}]}: those of the app's users, with their logins
 *   avatar.ashx    l=<login>, t=1 for the thumbnail -> the user's picture in base64, "" for no user
 * The app's users are those of USERS and the numbers registered through AccountPages; each user's
 * picture is a disc in a colour of its own.
 */
package phone;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Answers two pages on WebServers. contacts.ashx reduces the asked numbers to the app users among
 * them, taking a login from AccountPages' accounts first and from USERS after. avatar.ashx draws a
 * filled disc for a known login and sends it as a base64 JPEG.
 */
public class ContactPages {

	/** App users of other phones: number -> login (logins are numbers, as the app reads them). */
	static final Map<String, String> USERS = new ConcurrentHashMap<String, String>();
	static {
		USERS.put("48605100201", "510001");
		USERS.put("48605100202", "510002");
	}

	/** A number that becomes an app user with this login. */
	public static void addUser(String number, String login) {
		USERS.put(number, login);
	}

	private static String loginOf(String number) {
		synchronized (AccountPages.ACCOUNTS) {
			AccountPages.Account account = AccountPages.ACCOUNTS.get(number);
			return account != null ? account.login : USERS.get(number);
		}
	}

	private static boolean isUser(String login) {
		synchronized (AccountPages.ACCOUNTS) {
			if (AccountPages.byLogin(login) != null) {
				return true;
			}
		}
		return USERS.containsValue(login);
	}

	static void install() {
		WebServers.page("contacts.ashx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) throws Exception {
				JSONArray asked = new JSONObject(form.get("pb")).getJSONArray("phones");
				JSONArray users = new JSONArray();
				for (int i = 0; i < asked.length(); i++) {
					JSONObject phone = asked.getJSONObject(i);
					String login = loginOf(phone.getString("n"));
					if (login != null) {
						users.put(new JSONObject().put("id", phone.getLong("id")).put("n", phone.getString("n")).put("l", login).put("os", "and"));
					}
				}
				return new JSONObject().put("phones", users).toString();
			}
		});
		WebServers.page("avatar.ashx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) throws Exception {
				String login = form.get("l");
				if (!isUser(login)) {
					return "";
				}
				int size = "1".equals(form.get("t")) ? 48 : 96;
				BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, size, size);
				g.setColor(new Color(login.hashCode() * 0x9E3779B1 & 0xffffff));
				g.fillOval(0, 0, size, size);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", out);
				return Base64.getEncoder().encodeToString(out.toByteArray());
			}
		});
	}
}
