/*
 * Receives SMS-received broadcasts, builds messages from the PDUs, and passes them all to the
 * registered listeners when the first message's sender ends with a filter string. Listeners live
 * in a per-instance list, so only those added to the receiver instance that gets the broadcast are
 * called.
 */
package com.dalromex.fonup.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SmsBroadcastReceiver extends BroadcastReceiver {
	
	public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	
	private List<IncomingSmsLisener> incomingSmsListeners = new ArrayList<IncomingSmsLisener>();
	/**
	 * Matched against the end of the trimmed sender display address; null turns filtering off. "
	 * FONup" passes, while "FONup2" does not.
	 */
	private String mFilterByNumber = "FONup";

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.i("SmsBroadcastReceiver: " + intent);
    	
    	if (SMS_RECEIVED.equals(intent.getAction())) {
	        Bundle bundle = intent.getExtras();
	        
	        if (bundle != null) {
	            // The "pdus" extra holds one byte array per PDU. A long SMS arrives as several
	            // PDUs, and all of them reach the listeners together.
	            Object[] pdus = (Object[]) bundle.get("pdus");
	            SmsMessage[] messages = new SmsMessage[pdus.length];
	            
	            for (int i = 0; i < pdus.length; i++) {
	                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
	            }
	            
	            if (messages.length > 0) {
	            	
	            	// Only the first message decides the filter, and only its body is logged.
	            	String number = messages[0].getDisplayOriginatingAddress();
	            	String messageText = messages[0].getMessageBody();
	            	
            		Log.i(String.format("SmsBroadcastReceiver: Message recieved for number %s : %s", number, messageText));
            		
	            	if (mFilterByNumber == null
	            			|| number.trim().endsWith(mFilterByNumber)) {
            			
	            		Log.i(String.format("SmsBroadcastReceiver: Handling sms as activation code sms..."));
		                
		                onIncomingSms(context, messages);
	            	} else {
	            		Log.i(String.format("SmsBroadcastReceiver: Ignoring sms"));
	            	}
	            }
	        }
    	}
    }
    
    /**
     * Listeners are called in the order they were added, on the thread that runs onReceive.
     */
    protected void onIncomingSms(Context context, SmsMessage[] messages) {
		for(IncomingSmsLisener listener : incomingSmsListeners) {
			listener.onIncomingSms(messages);
		}
	}
    
	/**
	 * Duplicates are kept, so a listener added twice is called twice. ArrayList.remove drops only
	 * the first occurrence.
	 */
	public void addIncomingSmsListener(IncomingSmsLisener listener) {
		incomingSmsListeners.add(listener);
	}
    
	public void removeIncomingSmsListener(IncomingSmsLisener listener) {
		incomingSmsListeners.remove(listener);
	}

    
    public interface IncomingSmsLisener {
    	public void onIncomingSms(SmsMessage[] messages);
    }
}
