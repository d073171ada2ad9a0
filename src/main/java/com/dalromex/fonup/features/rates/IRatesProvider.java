/*
 * Callback that receives the parsed call and SMS rate lists.
 */
package com.dalromex.fonup.features.rates;

public interface IRatesProvider
{
  public void onRates(RateEntries entries);
}
