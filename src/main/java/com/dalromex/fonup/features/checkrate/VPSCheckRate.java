/*
 * Placeholder ICheckRateHandler: the siplink manager is not kept, and every request fails at once
 * with onError on the caller's thread.
 */
package com.dalromex.fonup.features.checkrate;

import com.jalvatra.sip.ISiplinkManager;

/**
 * Check rate over siplink; not selected in this build (FeaturesManager), every request fails.
 */
public class VPSCheckRate implements ICheckRateHandler {

	public VPSCheckRate(ISiplinkManager siplinkManager) {
	}

	@Override
	public void checkRate(String number, ICheckRateListener listener) {
		listener.onError();
	}
}
