package com.dalromex.fonup.features.reporting;

/**
 * Sender of reports, chosen by FeaturesManager.
 */
public interface IReportSenderProvider {

}
