/*
 * Stand-in for the far end of calls and messages: the Phone's commands that the SIP engine stand-in
 * (ShadowPJSIPWrapper) acts out:
 *   ring <from> [video] | hangup | answer [code] | answers <code|none> | holds | resumes | video | message <from> <text> | mwi <body>
 *   presence <login> open|closed [note]
 *   otherdevice   (the account logs in on another device, whose app tells this one by an INFO)
 */
package phone;

import com.dalromex.fonup.sip.SingleLoginManager;

/**
 * Turns each far-end command word into one ShadowPJSIPWrapper call, with defaults such as 200 for
 * a bare answer, and gives false for other words so Phone rejects them.
 */
public class FarEnd {

	/** Acts out a far-end command; false when the command is not one. */
	static boolean act(String[] words) {
		String cmd = words[0];
		String arg = words.length > 1 ? words[1] : "";
		String rest = words.length > 2 ? words[2] : "";
		if ("ring".equals(cmd)) {
			ShadowPJSIPWrapper.ring(arg, "video".equals(rest));
		} else if ("hangup".equals(cmd)) {
			ShadowPJSIPWrapper.hangup();
		} else if ("answer".equals(cmd)) {
			ShadowPJSIPWrapper.answer(arg.isEmpty() ? 200 : Integer.parseInt(arg));
		} else if ("answers".equals(cmd)) {
			ShadowPJSIPWrapper.answers("none".equals(arg) ? 0 : Integer.parseInt(arg));
		} else if ("holds".equals(cmd) || "resumes".equals(cmd)) {
			ShadowPJSIPWrapper.holds("holds".equals(cmd));
		} else if ("video".equals(cmd)) {
			ShadowPJSIPWrapper.offerVideo();
		} else if ("message".equals(cmd)) {
			ShadowPJSIPWrapper.message(arg, rest);
		} else if ("presence".equals(cmd)) {
			String[] state = rest.split(" ", 2);
			ShadowPJSIPWrapper.presence(arg, "open".equals(state[0]), state.length > 1 ? state[1] : "");
		} else if ("otherdevice".equals(cmd)) {
			ShadowPJSIPWrapper.info("Other device", String.format(SingleLoginManager.LOGOUT_REQUEST, "other-device"));
		} else if ("mwi".equals(cmd)) {
			ShadowPJSIPWrapper.mwi((arg + " " + rest).trim().replace("\\n", "\r\n"));
		} else {
			return false;
		}
		return true;
	}
}
