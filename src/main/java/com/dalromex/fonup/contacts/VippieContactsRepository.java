/*
 * Takes a JSON server message listing contacts with Vippie logins and stores each login as that
 * contact's SIP URI through the application's contacts repository. The nested VippieContact type
 * holds a mark, two numbers and an OS name.
 */
package com.dalromex.fonup.contacts;

import com.dalromex.fonup.VippieApplication;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VippieContactsRepository {
	
	// reads the "phones" array and sets each listed contact's SIP URI to its login ("l")
	public void onNewToAdd(String serverMsg){
		try {
			
			JSONObject json_mes = new JSONObject(serverMsg);
			JSONArray content = json_mes.getJSONArray("phones");
			
			for(int i=0;i<content.length();i++){
				// Each entry must have the fields "id", "n", "l" and "os". A missing field throws
				// JSONException, which ends the loop, but contacts saved before that point keep
				// their new URI.
				int contactID = content.getJSONObject(i).getInt("id");
				Long contactPhone = content.getJSONObject(i).getLong("n");
				int contactVippieID = content.getJSONObject(i).getInt("l");
				String contactOS = content.getJSONObject(i).getString("os");
				
				Log.d("VippieContactsRepository: "+contactID+" "+contactPhone+" "+contactVippieID+" "+contactOS);
				
				Contact contact = VippieApplication.getContactsRepository().fetch(contactID, true);
				// The numeric login is parsed as a SIP URI. For example, "l":777 gives
				// SipUri.parse("777").
				contact.setSipUri(SipUri.parse(""+contactVippieID));
				
				VippieApplication.getContactsRepository().saveContact(contact);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public class VippieContact{
		int mark;
		String vippie_number;
		String phone_number;
		String os;
		
	}
	
	CopyOnWriteArrayList<VippieContact> repo;
	

}
