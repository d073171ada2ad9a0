/*
 * Callback that receives the SMS state reported for a registration session id.
 */
package com.dalromex.fonup.registration.number;

public interface IRegistrationSmsStateChecker {

	void onSmsState(String sessionId, RegistrationSmsStateChecker.RegistrationSmsState state);
}
