/*
 * Keeps a shared list of prefix-to-DNS server pairs and picks the SIP server for a login by the
 * longest matching prefix. A ServersUpdateThread fetches the list over HTTP in the background,
 * parses the JSON "servers" array into the list, and saves the raw response to an app-private
 * file. That file is the fallback for a too-short response and the only source when init runs for
 * a push notification. After a successful fetch, the callback compares the chosen server with the
 * one in settings and, if it differs, stores the new one, then unregisters and registers again.
 */
package com.dalromex.fonup.sip;

import android.content.Context;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.http.FastPostHttp;
import com.dalromex.fonup.http.IResultSetter;
import com.dalromex.fonup.http.ThreadWithResult;
import com.dalromex.fonup.settings.SettingsEditor;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SipServersManager {

	/**
	 * Counts non-push init calls since the last completed server check; it is per instance while
	 * the list is shared. A failed fetch never resets it, so each later call fetches again until
	 * one succeeds.
	 */
	private int serverCounter;
	private Context context;
	
	public  static final String GSM_CALL_SERVER = "gsm.example";
	public  static final String GSM_CALL_PREFIX = "fonup";
	private static final String serversLink = "https://servers.example//balancing.ashx";
	/**
	 * Name of the app-private file holding the last JSON response that parsed.
	 */
	private static final String serversFile = "vservlist";
	/**
	 * Static, so every instance shares and replaces the same list. Its readers and writers lock the
	 * list itself, not the instance.
	 */
	private static ArrayList<Server> servers = new ArrayList<Server>();
	/**
	 * Written by the callback on the update thread with the fetch result.
	 */
	private Boolean threadResult;

	public SipServersManager(Context context) {
		this.context = context;
		serverCounter = 0;
	}

	/**
	 * update servers list, from the saved file when triggered from push
	 * 
	 * @param isTriggeredFromPushNotification
	 * @return returns always 0
	 */
	public int init(Boolean isTriggeredFromPushNotification) {
		Log.i("SipServersManager called init(), serverCounter: " + serverCounter);
		// The push path reads the saved file on the caller's thread and makes no network request.
		// A missing file yields "", which JSONObject rejects, so the error is logged and the list
		// is left as it was.
		if (isTriggeredFromPushNotification) {
			// fake start just for getting based on file data
			String dataFromFile = readJsonFromFile();
			try {
				parseServersResponseAndPut(dataFromFile);
			} catch (JSONException e) {
				Log.e("SipServersManager: problem parsing servers for push", e);
			}
		} else {
			doServersCheckIfNeeded();
		}
		return 0;
	}

	/**
	 * Synchronized on the instance, as checkServerAfterUpdate is, so the increment and the reset
	 * cannot interleave. For example, with a non-empty list and the counter at 10, the call raises
	 * it to 11, which is above 10 and starts a fetch. The fetch is asynchronous, so this returns
	 * before the list changes.
	 */
	private synchronized void doServersCheckIfNeeded() {
		serverCounter++;
		// request server list when it is empty or after more than 10 calls
		if (servers.size() == 0 || serverCounter > 10 || serverCounter == 0) {
			handleServersCheck();
		}
	}

	private void handleServersCheck() {
		// Runs on the update thread, not the caller's. Only a true result leads to the server
		// comparison.
		IResultSetter resultSetter = new IResultSetter() {
			@Override
			public void setResult(Boolean result) {
				SipServersManager.this.threadResult = result;
				if (SipServersManager.this.threadResult) {
					SipServersManager.this.checkServerAfterUpdate();
				}
			}
		};
		Log.d("SipServersManager: thread start");
		ServersUpdateThread thread = new ServersUpdateThread();
		thread.setResultSetter(resultSetter);
		thread.start();
	}

	private synchronized void checkServerAfterUpdate() {

		Log.d("SipServersManager: check for server change");
		Settings settings = VippieApplication.getSettings();
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		String actualServer = settings.getSipServer();
		String checkedServer = getServerForLogin(settings.getUserName());
		Log.d("SipServersManager: server old: " + actualServer 
				+ "new: " + checkedServer);

		// getServerForLogin returns "" when no prefix matches, and the saved server is then kept.
		if (!checkedServer.equals("")
				&& !actualServer.equals(checkedServer)) {

			Log.d("SipServersManager: server changed, will reregister, old: " + actualServer 
					+ "new: " + checkedServer);

			editor.get("settings_key_sip_server").setValue(checkedServer);
			editor.commit();
			VippieApplication.unregister();
			VippieApplication.register();
		}
		
		// Reset whether or not the server changed, so the next fetch waits for another eleven
		// calls.
		serverCounter = 0;

	}

	/**
	 * get server string based on user login and user settings
	 * 
	 * @param login
	 * @return server on which login should be called
	 */
	public static String getServerForLogin(String login) {
		String server;
		Settings settings = VippieApplication.getSettings();

		if (isLocalDialingPlanEnabled(login, settings)) {
			Server relevantServer = null;
			int prevPrefixLen = 0;
			// A null or empty login skips the scan and yields "".
			if (login != null && login.length() > 0) {
				// Locks the list itself, the same lock the parser holds while it clears and
				// refills, so a scan never sees a half-built list.
				synchronized (servers) {
					// The longest prefix wins. For login "4861234" with prefixes "48" and "486",
					// "486" is chosen. Because the comparison is strict and starts from 0, an
					// equal-length later match never replaces an earlier one, and an empty prefix
					// is never chosen.
					for (int i = 0; i < servers.size(); i++) {
						if (login.startsWith(servers.get(i).getPrefix()) 
								&& (prevPrefixLen < servers.get(i).getPrefix().length())) {
							relevantServer = servers.get(i);
							prevPrefixLen = servers.get(i).getPrefix().length();
						}
					}
				}
				if (relevantServer != null) {
					server = relevantServer.getDns();
					return server;
				}
			}
			server = "";
		} else {
			server = settings.getSipServer();
		}
		return server;
	}

	/**
	 * get SIP uri and check it. If name is empty, fill it by user name string and return it
	 * 
	 * @param uri
	 * @return fixed SIP uri
	 */
	public static String fixSipUriForOffNetIncomingCall(String uri) {
		// Only a URI whose display name is null changes. "sip:123@host" becomes
		// "\"123\"sip:123@host": the user part is quoted and put directly in front of the
		// unchanged URI.
		SipUri tempUri = SipUri.parse(uri);
		if (tempUri.getDisplayName() == null) {
			String name = tempUri.getUser();
			uri = String.format("\"%s\"%s", name, uri);
		}
		return uri;
	}

	private static boolean isLocalDialingPlanEnabled(String login, Settings settings) {
		return true;
	}

	private static boolean isForcingLocalServerEnabled(String login, Settings settings) {
		return settings.isForcingRegServerEnabled() && login.equals(settings.getUserName());
	}

	private static boolean isForcingCustomServerEnabled(String login, Settings settings) {
		return settings.isForceCallServerEnabled() && !login.equals(settings.getUserName());
	}
	
	/**
	 * Runs on the update thread. It returns true only when a response parsed and was saved; a
	 * network exception returns false with the list and file untouched.
	 */
	private boolean getServersRequest() {

		Log.i("SipServersManager: reading servers from webserver");

		FastPostHttp connection = new FastPostHttp();
		String response = "";
		try {
			response = connection.request(null, serversLink);
			Log.d("response: " + response);
		} catch (final Exception e) {
			Log.e(e);
			return false;
		}
		
		// too short response, fall back to the saved list
		if (response.length() < 10) {
			response = readJsonFromFile();
		}

		try {
			parseServersResponseAndPut(response);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		// Reached only when parsing finished without an exception. On the fallback path this
		// writes the file's own content back.
		saveJsonToFile(response);
		Log.i("SipServersManager: reading servers from webserver done");
		return true;
	}

	/**
	 * Expects {"servers":[{"prefix":...,"dns":...}]}. The outer object and array are read before
	 * the list is cleared, so bad top-level JSON leaves the list intact. An entry missing "prefix"
	 * or "dns" throws after the clear and leaves only the earlier entries.
	 */
	private void parseServersResponseAndPut(String response) throws JSONException {
		JSONObject mainJSONObject = new JSONObject(response);
		JSONArray serversObjectArray = mainJSONObject.getJSONArray("servers");
		synchronized (servers) {
			this.servers.clear();
			for (int i = 0; i < serversObjectArray.length(); i++) {
				String prefix = serversObjectArray.getJSONObject(i).getString("prefix");
				String dns = serversObjectArray.getJSONObject(i).getString("dns");
				this.servers.add(new Server(prefix, dns));
			}
		}
	}

	/**
	 * MODE_PRIVATE replaces any earlier content. getBytes uses the platform default charset.
	 * Errors are only printed, and 0 is returned in every case.
	 */
	private int saveJsonToFile(String input) {
		try {
			FileOutputStream myfile = context.openFileOutput(serversFile, Context.MODE_PRIVATE);
			myfile.write(input.getBytes());
			myfile.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns "" when the file is missing or cannot be read. The buffer is sized by available()
	 * and filled by a single read.
	 */
	private String readJsonFromFile() {
		String input = "";
		try {
			FileInputStream fis = context.openFileInput(serversFile);
			InputStreamReader inputStreamReader = new InputStreamReader(fis);
			char[] inputBuffer = new char[fis.available()];
			inputStreamReader.read(inputBuffer);
			input = new String(inputBuffer);
			inputStreamReader.close();
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return input;
	}
	
	
	/**
	 * An empty list makes the next non-push init start a fetch.
	 */
	public void clearServersList() {
		synchronized (servers) {
			servers.clear();
		}
	}

	/**
	 * Does the network request, then reports through the inherited setter, which
	 * handleServersCheck supplies before start.
	 */
	private class ServersUpdateThread extends ThreadWithResult {
		@Override
		public void run() {
			Boolean result;

			result = getServersRequest();

			this.setter.setResult(result);
		}
	}

	/**
	 * One prefix-to-DNS pair parsed from a "servers" entry.
	 */
	private class Server {

		private String prefix;
		private String dns;

		public Server(String prefix, String dns) {
			this.prefix = prefix;
			this.dns = dns;
		}

		public String getPrefix() {
			return prefix;
		}

		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}

		public String getDns() {
			return dns;
		}

		public void setDns(String dns) {
			this.dns = dns;
		}
	}
}
