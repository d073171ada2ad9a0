/*
 * Callbacks telling listeners that an exit has been scheduled or is happening now.
 */
package com.dalromex.fonup.sip;

public interface ISingleLoginListener {
	public void onLogoutScheduled();
	public void onExitNow();
}
