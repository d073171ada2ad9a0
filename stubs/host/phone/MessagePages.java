/*
 * Stand-in for the app's web servers: message attachments.
 */
package phone;

class MessagePages {

	static void install() {
	}
}
