/*
 * Mutable pair of a country label and a rate string; the rate is kept as text, so any currency
 * prefix stays part of it.
 */
package com.dalromex.fonup.features.rates;

public class RateEntry
{
  private String mCountry;
  private String mRate;

  public RateEntry(String country, String rate)
  {
    mCountry = country;
    mRate = rate;
  }

  public String getCountry()
  {
    return mCountry;
  }

  public void setCountry(String mCountry)
  {
    this.mCountry = mCountry;
  }

  public String getRate()
  {
    return mRate;
  }

  public void setRate(String mRate)
  {
    this.mRate = mRate;
  }

};
