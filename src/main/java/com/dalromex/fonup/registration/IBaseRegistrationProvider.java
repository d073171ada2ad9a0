/*
 * Lists the error callbacks a registration flow reports, whichever step failed.
 */
package com.dalromex.fonup.registration;

/**
 * Outcomes shared by the ID and the number registration handlers.
 */
public interface IBaseRegistrationProvider {

	void onUnknownError();

	void seServerInternalError();

	void onConnectionError();

	void onBadlyDeactivatedAccount();
}
