/*
 * Holds one DID number string as received from the store service.
 */
package com.dalromex.fonup.features.did;

/**
 * A DID (direct inward dialling) number of the user's account.
 */
public class DidNumber {

	public String number;
}
