/*
 * Stand-in for the app's web servers: the account pages: ID sign-up, login and e-mail activation, number registration by SMS code or callback, feedback.
 */
package phone;

class AccountPages {

	static void install() {
	}
}
