/*
 * Callbacks a registration screen implements to learn the result of each registration request.
 * They cover step responses, callback start and use, account activation or an existing account
 * with its credentials, SMS sent or pending, and errors such as wrong, blacklisted or assigned
 * numbers and too many requests.
 */
package com.dalromex.fonup.registration.number;

import com.dalromex.fonup.registration.IBaseRegistrationProvider;

public interface IRegistrationStateProvider extends IBaseRegistrationProvider {

	void onRegistrationStepOneResponse();

	void onRedistrationStepTwoResponse();

	void onCallbackStarted();

	void onAccountActivationError();

	void onAccountActivated(String login, String password, String countryCode, String displayname);

	void onAccountAlreadyExists(String login, String password, String countryCode, String displayname);

	void onApiErrorSmsSentError();

	void onWrongAuthorizationCode();

	void onAlreadyExistNumberError();

	void onBlacklistedNumberSmsSentError();

	void onTooManySmsRequests();

	void onWrongNumberSmsSentError();

	void onAlreadyAssignedNumberError();

	void onSmsState(Boolean isSent);

	void onSmsPending();

	void onCallbackUsed();

	void onFeedbackSent(boolean isSent);

	void onTooManyAuthorizationAttempts();
}
