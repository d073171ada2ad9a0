package com.dalromex.fonup.features.reporting;

/**
 * Provider used when no report sender is selected; sends nothing.
 */
public class StubReportSenderProvider implements IReportSenderProvider {

}
