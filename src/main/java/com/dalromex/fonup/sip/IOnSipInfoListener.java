/*
 * Callback receiving a SIP INFO message's sender display name and body.
 */
package com.dalromex.fonup.sip;

public interface IOnSipInfoListener {
	void onSipInfo(String displayName, String content);
}
