/*
 * Stand-in for the app's web servers: balance, rates, check rate, promo codes, recharge amounts and phone numbers (DIDs).
 */
package phone;

class StorePages {

	static void install() {
	}
}
