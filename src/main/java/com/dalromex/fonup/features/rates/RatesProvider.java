/*
 * Fetches call and SMS rates for a country code on a background thread and hands the parsed result
 * to a registered callback. provideCountryRates starts a thread that posts the code to a web
 * service, parses the JSON reply into RateEntries and calls onRates from that same thread.
 * setRatesProvider must be called first, because the callback is invoked without a null check. A
 * failed request shows a toast through a handler and still delivers an empty result.
 */
package com.dalromex.fonup.features.rates;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.http.FastPostHttp;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatesProvider
{
  private static final String           RATES_WS_LINK     = "https://api.example//rates.ashx";

  private static final int              MESSAGE_CHECK_RATE = 0;

  /**
   * Short JSON keys: the top-level arrays for call and SMS rates, and the description and rate
   * fields of each entry.
   */
  private static final String           JSON_CALL_RATES = "cr";
  private static final String           JSON_SMS_RATES  = "sr";
  private static final String           JSON_DESCRIPTION     = "d";
  private static final String           JSON_RATE             = "r";

  private IRatesProvider mProvider;
  private Context mContext;
  
  public RatesProvider(Context context)
  {
    mContext = context;
  }

  public void setRatesProvider(IRatesProvider provider)
  {
    mProvider = provider;
  }
  
  public void provideCountryRates(final String countryCode)
  {
    Thread thread = new Thread(){
      public void run(){
        // Runs off the caller's thread, so the network call does not block it; onRates therefore
        // also arrives on this worker thread.
        String response = handleRateCheck(countryCode);
        handleResponse(response);
      }
    };
    thread.start();
    return;
  }
  
  private String handleRateCheck(String countryIso)
  {
    String returnValue = null;
    List<NameValuePair> requestPairs = new ArrayList<NameValuePair>(1);
    
    VippieApplication.getSettings();
    
    //Make setting that needs to be sent
    requestPairs.add(new BasicNameValuePair("cc", countryIso));
    
    FastPostHttp fastPostHttp = new FastPostHttp();
    try
    {
      // Any exception leaves returnValue null, which handleResponse treats as a connection
      // problem.
      returnValue = fastPostHttp.request(requestPairs, RATES_WS_LINK);
    }
    catch (Exception e)
    {
      Log.e("Error setting voicemail attachmend send email ", e);
    }
    return returnValue;
  }
  
  /**
   * Created in the field initializer, so it posts to the looper of the thread that constructs
   * RatesProvider; the toast runs there rather than on the worker.
   */
  private Handler mHandler = new Handler()
  {
  };
  
  private void handleResponse(String response)
  {
    Log.d("RatesActivity: ws response: " + response);
    RateEntries values = new RateEntries();
  
    if (response != null)
    {
      try
      {
        // A JSONException stops parsing, but entries added before it are kept and still passed to
        // onRates.
        JSONObject rootObject = new JSONObject(response);
        
        if (rootObject.has(JSON_CALL_RATES))
        {
          JSONArray callRatesArray = rootObject.getJSONArray(JSON_CALL_RATES);
          for (int i = 0; i < callRatesArray.length(); i++)
          {
            JSONObject rate = callRatesArray.getJSONObject(i);
            // For example {"d":"France","r":"0.05"} becomes country France with
            // VersionManager.CURRENCY prepended to 0.05.
            values.addCallRateEntry(new RateEntry(rate.getString(JSON_DESCRIPTION), VersionManager.CURRENCY + rate.getString(JSON_RATE)));
          }
        }
        
        if (rootObject.has(JSON_SMS_RATES))
        {
          JSONArray smsRatesArray = rootObject.getJSONArray(JSON_SMS_RATES);
          for (int i = 0; i < smsRatesArray.length(); i++)
          {
            JSONObject rate = smsRatesArray.getJSONObject(i);
            values.addSmsRateEntry(new RateEntry(rate.getString(JSON_DESCRIPTION), VersionManager.CURRENCY + rate.getString(JSON_RATE)));
          }
        }
      }
      catch (JSONException e)
      {
        Log.e("RatesActivity: error parsing json from response" +  e);
      }
    }
    else
    {
      mHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          String message = mContext.getText(R.string.registration_problem_with_internet_connection).toString();
          Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
          toast.show();
        }
      });
    }
    
    // Reached on every path, so the callback gets parsed, partial or empty entries.
    mProvider.onRates(values);
  }
}
