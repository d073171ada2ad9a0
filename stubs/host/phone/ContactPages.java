/*
 * Stand-in for the app's web servers: contact synchronisation and avatars.
 */
package phone;

class ContactPages {

	static void install() {
	}
}
