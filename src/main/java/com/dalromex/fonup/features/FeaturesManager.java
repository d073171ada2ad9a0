/*
 * Holds one instance of each advanced-feature handler for the app, behind IFeaturesManager. The
 * single manager is created on the first getInstance call, inside a lock. Its field initializers
 * then build the balance, check-rate, callback, activation, tunnel and report-sender handlers,
 * plus a geolocation manager, in declaration order, and the getters simply return them. Each
 * create method picks an implementation by switching on a fixed constant, so the choice is set
 * when the code is built. Only the payments provider waits until first use, because it needs a
 * context.
 */
package com.dalromex.fonup.features;

import android.content.Context;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.activation.CodeActivationHandler;
import com.dalromex.fonup.activation.CodeWithUserDataActivationHandler;
import com.dalromex.fonup.activation.IActivationHandler;
import com.dalromex.fonup.activation.OperatorCodeActivationHandler;
import com.dalromex.fonup.activation.OperatorCodeWithUserDataActivationHandler;
import com.dalromex.fonup.activation.SilentCodeActivationHandler;
import com.dalromex.fonup.activation.StubActivationHandler;
import com.dalromex.fonup.features.balance.HttpBalance;
import com.dalromex.fonup.features.balance.IBalanceHandler;
import com.dalromex.fonup.features.balance.PortaBalance;
import com.dalromex.fonup.features.balance.ResellerHttpBalance;
import com.dalromex.fonup.features.balance.VPSBalance;
import com.dalromex.fonup.features.balance.VippieBalance;
import com.dalromex.fonup.features.callback.ICallbackHandler;
import com.dalromex.fonup.features.callback.VPSCallback;
import com.dalromex.fonup.features.checkrate.HttpCheckRate;
import com.dalromex.fonup.features.checkrate.ICheckRateHandler;
import com.dalromex.fonup.features.checkrate.ResellerHttpCheckRate;
import com.dalromex.fonup.features.checkrate.VPSCheckRate;
import com.dalromex.fonup.features.checkrate.VippieHttpCheckRate;
import com.dalromex.fonup.features.geolocation.GeolocationManager;
import com.dalromex.fonup.features.reporting.IReportSenderProvider;
import com.dalromex.fonup.features.reporting.StubReportSenderProvider;
import com.dalromex.fonup.features.tunnel.ITunnelHandler;
import com.dalromex.fonup.features.tunnel.StubTunnelHandler;
import com.dalromex.fonup.features.tunnel.TunnelHandler;
import com.dalromex.fonup.payment.PaymentsProvider;
import com.dalromex.fonup.payment.google.GooglePaymentsProvider;

/**
 * Features manager allow to manage all providers for advanced features.
 *
 */
public class FeaturesManager implements IFeaturesManager {
    /**
     * Typed as the interface, and assigned only inside the class lock in getInstance.
     */
    private static IFeaturesManager sInstance = null;

    /**
     * Initializers run top to bottom before the constructor body; createReportSenderProvider
     * depends on mActivationHandler being assigned earlier in this list.
     */
    private IBalanceHandler mBalanceHandler = createBalanceHandler();
    private ICheckRateHandler mCheckRateHandler = createCheckRateHandler();
    private ICallbackHandler mCallbackHandler = createCallbackHandler();
    /**
     * Stays null until getPaymentsProvider receives a context.
     */
    private PaymentsProvider mPaymentsProvider = null;
    private IActivationHandler mActivationHandler = createActivationHandler();
    private ITunnelHandler mTunnelHandler = createTunnelHandler();
    private IReportSenderProvider mReportSenderProvider = createReportSenderProvider();
    private GeolocationManager mGeolocationManager = new GeolocationManager();

    public static IFeaturesManager getInstance() {
        // Every call takes the class lock, so two threads cannot each build a manager; after the
        // block, sInstance holds the one instance.
        synchronized (FeaturesManager.class) {
            if (sInstance == null) {
                sInstance = new FeaturesManager();
            }
        }
        return sInstance;
    }

    private FeaturesManager() {
        // Do nothing.
    }

    /* (non-Javadoc)
     * @see com.dalromex.fonup.features.IFeaturesManager#getGeolocationManager()
     */
    @Override
    public GeolocationManager getGeolocationManager() {
        return mGeolocationManager;
    }

    /* (non-Javadoc)
	 * @see com.dalromex.fonup.features.IFeaturesManager#getBalanceHandler()
	 */
    @Override
    public IBalanceHandler getBalanceHandler() {
        return mBalanceHandler;
    }

    /* (non-Javadoc)
	 * @see com.dalromex.fonup.features.IFeaturesManager#getCheckRateHandler()
	 */
    @Override
    public ICheckRateHandler getCheckRateHandler() {
        return mCheckRateHandler;
    }

    /* (non-Javadoc)
	 * @see com.dalromex.fonup.features.IFeaturesManager#getCallbackHandler()
	 */
    @Override
    public ICallbackHandler getCallbackHandler() {
        return mCallbackHandler;
    }

    /* (non-Javadoc)
     * @see com.dalromex.fonup.features.IFeaturesManager#getPaymentsProvider(android.content.Context)
     */
    @Override
    public PaymentsProvider getPaymentsProvider(Context context) {
        // There is no lock here: the context passed on the first call builds the provider, and
        // contexts passed later are ignored.
        if (mPaymentsProvider == null) {
            mPaymentsProvider = createProvider(context);
        }
        return mPaymentsProvider;
    }

    /* (non-Javadoc)
	 * @see com.dalromex.fonup.features.IFeaturesManager#getActivationHandler()
	 */
    @Override
    public IActivationHandler getActivationHandler() {
        return mActivationHandler;
    }

    /* (non-Javadoc)
	 * @see com.dalromex.fonup.features.IFeaturesManager#getTunnelHandler()
	 */
    @Override
    public ITunnelHandler getTunnelHandler() {
        return mTunnelHandler;
    }

    @Override
    public IReportSenderProvider getReportSenderProvider() {
        return mReportSenderProvider;
    }

    // The switch values below are build-time feature selections.
    private IBalanceHandler createBalanceHandler() {
        IBalanceHandler handler = null;
        // With 5, VippieBalance is built; case 5 falls through to default, which only breaks, so
        // the result is unchanged. Case 1 would need the SIP manager to exist when this manager is
        // created.
        switch (5) {
            case 1:
                handler = new VPSBalance(VippieApplication.getSipManager().getSiplinkManager());
                break;
            case 2:
                handler = new ResellerHttpBalance();
                break;
            case 3:
                handler = new HttpBalance();
                break;
            case 4:
                handler = new PortaBalance();
                break;
            case 5:
                handler = new VippieBalance();
            default:
                break;
        }
        return handler;
    }

    private ICheckRateHandler createCheckRateHandler() {
        ICheckRateHandler handler = null;
        // With 4, VippieHttpCheckRate is built; falling through to default leaves it unchanged.
        switch (4) {
            case 1:
                handler = new VPSCheckRate(VippieApplication.getSipManager().getSiplinkManager());
                break;
            case 2:
                handler = new ResellerHttpCheckRate();
                break;
            case 3:
                handler = new HttpCheckRate();
                break;
            case 4:
                handler = new VippieHttpCheckRate();
            default:
                break;
        }
        return handler;
    }

    private ICallbackHandler createCallbackHandler() {
        ICallbackHandler handler = null;
        // 0 matches no case, so the handler is null and getCallbackHandler returns null; callers
        // must allow for that.
        switch (0) {
            case 1:
                handler = new VPSCallback();
                break;
            default:
                break;
        }
        return handler;
    }

    private static PaymentsProvider createProvider(Context context) {
        // The application context is passed, so the provider keeps no reference to the calling
        // activity.
        return new GooglePaymentsProvider(context.getApplicationContext());
    }

    private IActivationHandler createActivationHandler() {
        IActivationHandler handler = null;
        // 0 reaches default and gives StubActivationHandler, as does any value outside 1 to 6;
        // cases 2 and 3 differ only by the true constructor argument.
        switch (0) {
            case 1:
                handler = new CodeActivationHandler();
                break;
            case 2:
                handler = new SilentCodeActivationHandler();
                break;
            case 3:
                handler = new SilentCodeActivationHandler(true);
                break;
            case 4:
                handler = new OperatorCodeActivationHandler();
                break;
            case 5:
                handler = new CodeWithUserDataActivationHandler();
                break;
            case 6:
                handler = new OperatorCodeWithUserDataActivationHandler();
                break;
            default:
                handler = new StubActivationHandler();
                break;
        }
        return handler;
    }

    private ITunnelHandler createTunnelHandler() {
        ITunnelHandler handler = null;
        // Only 4 selects TunnelHandler; 0 and every other value give the stub.
        switch (0) {
            case 4:
                handler = new TunnelHandler();
                break;
            default:
                handler = new StubTunnelHandler();
                break;
        }
        return handler;
    }

    private IReportSenderProvider createReportSenderProvider() {
        IReportSenderProvider provider = null;
        switch (0) {
            case 4:
                // Case 4 reuses the activation handler as the report provider, so it works only if
                // createActivationHandler also built an OperatorCodeActivationHandler; otherwise
                // the cast throws ClassCastException.
                provider = (OperatorCodeActivationHandler) getActivationHandler();
                break;
            default:
                provider = new StubReportSenderProvider();
                break;
        }
        return provider;
    }
}
