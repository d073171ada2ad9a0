/*
 * Stand-in for the app's web servers: message attachments. attachment.ashx keeps the files sent:
 * a form with data "d" (base64) and extension "e" stores one and answers its id; a form with id
 * "i" answers its data, scaled to "w" x "h" when both are set (a thumbnail).
 */
package phone;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Keeps attachments in memory under ids from 1000 up. Its page stores a posted file, or returns a
 * stored one redrawn at the asked size when it decodes as an image.
 */
public class MessagePages {

	private static final Map<Long, byte[]> FILES = new ConcurrentHashMap<Long, byte[]>();
	private static final Map<Long, String> EXTENSIONS = new ConcurrentHashMap<Long, String>();

	/** Keeps a file sent (by this phone or the far end's); returns its id. */
	public static synchronized long store(byte[] data, String ext) {
		long id = 1000 + FILES.size();
		FILES.put(id, data);
		EXTENSIONS.put(id, ext);
		return id;
	}

	static void install() {
		WebServers.page("attachment.ashx", new WebServers.Page() {
			@Override
			public String answer(Map<String, String> form, Map<String, List<String>> headers) throws Exception {
				if (form.containsKey("d")) {
					return String.valueOf(store(Base64.getDecoder().decode(form.get("d")), form.get("e")));
				}
				long id = Long.parseLong(form.get("i"));
				byte[] data = FILES.get(id);
				if (data == null) {
					return "";
				}
				int w = Integer.parseInt(form.getOrDefault("w", "0"));
				int h = Integer.parseInt(form.getOrDefault("h", "0"));
				BufferedImage image = w > 0 && h > 0 ? ImageIO.read(new ByteArrayInputStream(data)) : null;
				if (image != null) {
					BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
					thumb.getGraphics().drawImage(image, 0, 0, w, h, null);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					ImageIO.write(thumb, EXTENSIONS.get(id).substring(1), out);
					data = out.toByteArray();
				}
				return Base64.getEncoder().encodeToString(data);
			}
		});
	}
}
