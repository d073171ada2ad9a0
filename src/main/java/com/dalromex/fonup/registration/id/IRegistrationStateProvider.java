/*
 * Callbacks that the two activities here pass to a RegistrationHandler, which reports login and
 * registration outcomes through them. In RegistrationActivity's implementation, start and onEnd
 * show and dismiss a progress dialog.
 */
package com.dalromex.fonup.registration.id;

import com.dalromex.fonup.registration.IBaseRegistrationProvider;

public interface IRegistrationStateProvider extends IBaseRegistrationProvider {

	
    void onAccount(String login, String password, String countryCode, String vippieId);

    
    void onAccount(String login, String password, String countryCode, String vippieId, boolean balanceType);

    
	void onWrongUserPass();

	
	void onUsedVippieId(String vippieId);

	
	void onUsedEmail(String email);

	
	void onWrongEmail(String email);

	void onWaitingForActivation(String username, String password);
    
	void onNotActivated();

	void onEnd();

	void start();
}
