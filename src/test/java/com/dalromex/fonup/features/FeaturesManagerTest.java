/*
 * Checks which handlers the features manager hands out. It should be the same singleton the
 * application exposes, with a VippieBalance, an HTTP rate handler, stub activation, tunnel and
 * report handlers, no callback handler, a geolocation manager, and a Google payments provider.
 */
package com.dalromex.fonup.features;

import android.app.Application;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.activation.StubActivationHandler;
import com.dalromex.fonup.features.balance.VippieBalance;
import com.dalromex.fonup.features.checkrate.VippieHttpCheckRate;
import com.dalromex.fonup.features.reporting.StubReportSenderProvider;
import com.dalromex.fonup.features.tunnel.StubTunnelHandler;
import com.dalromex.fonup.payment.PaymentsProvider;
import com.dalromex.fonup.payment.google.GooglePaymentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeaturesManagerTest {

	@Test
	public void theMarketBuildPicksItsHandlers() {
		IFeaturesManager features = FeaturesManager.getInstance();
		assertSame(features, VippieApplication.getFeaturesManager());
		assertTrue(features.getBalanceHandler() instanceof VippieBalance);
		assertTrue(features.getCheckRateHandler() instanceof VippieHttpCheckRate);
		// No callback handler is provided, so callers get null.
		assertNull(features.getCallbackHandler());
		assertTrue(features.getActivationHandler() instanceof StubActivationHandler);
		assertTrue(features.getTunnelHandler() instanceof StubTunnelHandler);
		assertTrue(features.getReportSenderProvider() instanceof StubReportSenderProvider);
		assertNotNull(features.getGeolocationManager());
		Application app = RuntimeEnvironment.getApplication();
		PaymentsProvider payments = features.getPaymentsProvider(app);
		assertTrue(payments instanceof GooglePaymentsProvider);
		// The application and its base context get the very same payments provider object, so one
		// provider is shared, not made per context.
		assertSame(payments, features.getPaymentsProvider(app.getBaseContext()));
	}
}
