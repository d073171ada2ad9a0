/*
 * Stand-in for the far end of calls and messages: the Phone's commands that the SIP engine stand-in acts out.
 */
package phone;

public class FarEnd {

	/** Acts out a far-end command (ring, hangup, message, mwi); false when the command is not one. */
	static boolean act(String[] words) {
		return false;
	}
}
