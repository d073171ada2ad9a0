/*
 * Lists the getters through which code reaches the advanced-feature handlers, each returning one
 * object shared through the implementation. Only getPaymentsProvider takes a context, which builds
 * the provider on the first call.
 */
package com.dalromex.fonup.features;

import android.content.Context;

import com.dalromex.fonup.activation.IActivationHandler;
import com.dalromex.fonup.features.balance.IBalanceHandler;
import com.dalromex.fonup.features.callback.ICallbackHandler;
import com.dalromex.fonup.features.checkrate.ICheckRateHandler;
import com.dalromex.fonup.features.geolocation.GeolocationManager;
import com.dalromex.fonup.features.reporting.IReportSenderProvider;
import com.dalromex.fonup.features.tunnel.ITunnelHandler;
import com.dalromex.fonup.payment.PaymentsProvider;

public interface IFeaturesManager {

	GeolocationManager getGeolocationManager();

	IBalanceHandler getBalanceHandler();

	ICheckRateHandler getCheckRateHandler();

	/**
	 * FeaturesManager returns null here, because its callback selection matches no case.
	 */
	ICallbackHandler getCallbackHandler();

	/**
	 * Only the first call's context is used; later calls return the provider already made.
	 */
	PaymentsProvider getPaymentsProvider(Context context);

	IActivationHandler getActivationHandler();

	ITunnelHandler getTunnelHandler();

	IReportSenderProvider getReportSenderProvider();

}
