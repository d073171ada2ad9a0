package com.dalromex.fonup.activation;

import com.dalromex.fonup.features.reporting.IReportSenderProvider;

/**
 * Activation with an operator code (VersionManager.ACTIVATION_AC_OPERATOR_CODE). With that
 * selection it also sends the reports (FeaturesManager.createReportSenderProvider).
 */
public class OperatorCodeActivationHandler implements IActivationHandler, IReportSenderProvider {
}
