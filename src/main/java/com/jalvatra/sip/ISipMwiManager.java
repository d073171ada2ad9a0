package com.jalvatra.sip;

/**
 * Voicemail waiting indication.
 */
public interface ISipMwiManager {

	/**
	 * The user dismissed the new-voicemail prompt.
	 */
	void setCancel(boolean cancel);
}
