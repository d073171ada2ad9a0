/*
 * Stand-in for the app's web servers: the SIP servers list (balancing.ashx).
 */
package phone;

class SipServerPages {

	static void install() {
	}
}
