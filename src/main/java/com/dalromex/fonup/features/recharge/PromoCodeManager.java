/*
 * Submits a promo code PIN to the store web service with an authenticated POST and returns the raw
 * reply text.
 */
package com.dalromex.fonup.features.recharge;

import com.dalromex.fonup.http.FastPostHttpUserAuth;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class PromoCodeManager
{
  private static final String WS_PROMO_CODE_LINK         = "https://api.example//store.ashx";
  private static final String PROMO_CODE_VALUE           = "pm";
  private static final String PROMO_CODE_METHOD          = "sm";
  private static final int    PROMO_CODE_INCORRECT       = 455;

  public String setPromoCodeManagerPin(String PromoCode)
  {
    return setPromoCode(PromoCode);
  }
  
  private String setPromoCode(String pin)
  {
    
    ArrayList<NameValuePair> filledSettings = new ArrayList<NameValuePair>(2);

      filledSettings.add(new BasicNameValuePair(PROMO_CODE_METHOD, "pin"));
      // JSONObject.quote escapes and wraps the PIN, so 1234 yields {"pin": "1234"} and embedded
      // quotes cannot break the payload.
      filledSettings.add(new BasicNameValuePair(PROMO_CODE_VALUE,
          "{\"pin\": " + JSONObject.quote(pin) + "}"));

    return request(filledSettings);
  }
  
  /**
   * Returns an empty string when the pairs are null or the request throws, otherwise the response
   * unchanged, so callers cannot tell a failure from an empty reply.
   */
  private String request(List<NameValuePair>requestPairs)
  {
    String returnValue = "";
    if (requestPairs != null)
    {
      FastPostHttpUserAuth fastPostHttp = new FastPostHttpUserAuth();
      try
      {
        String temp = fastPostHttp.request(requestPairs, WS_PROMO_CODE_LINK);
        Log.d("response: " + temp);
        returnValue = temp;
      }
      catch (Exception e)
      {
        Log.e(e);
      }
    }
    return returnValue;
  }

}
