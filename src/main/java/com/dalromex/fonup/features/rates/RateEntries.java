/*
 * Holds two separate lists of rate entries, one for calls and one for SMS, which are filled
 * through the add methods and read back through the getters.
 */
package com.dalromex.fonup.features.rates;

import java.util.ArrayList;

public class RateEntries
{
  ArrayList<RateEntry> mCallRates;
  ArrayList<RateEntry> mSmsRates;

  public RateEntries()
  {
    mCallRates = new ArrayList<RateEntry>();
    mSmsRates = new ArrayList<RateEntry>();
  }

  public void addCallRateEntry(RateEntry CallRateEntry)
  {
    mCallRates.add(CallRateEntry);
  }

  public void addSmsRateEntry(RateEntry SmsRateEntry)
  {
    mSmsRates.add(SmsRateEntry);
  }

  /**
   * Returns the live list, not a copy.
   */
  public ArrayList<RateEntry> getCallRatesList()
  {
    return mCallRates;
  }

  public ArrayList<RateEntry> getSmsRatesList()
  {
    return mSmsRates;
  }

};
