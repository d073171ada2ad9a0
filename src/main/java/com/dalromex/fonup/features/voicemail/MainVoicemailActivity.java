/*
 * Collects voice mail notices from incoming SIP message bodies into private shared preferences,
 * keyed by message id with the caller as value, and lists them. Tapping an entry calls the id
 * prefixed with "300400msg", and the greeting button calls "300401". parse writes through the
 * application context, so it works without the activity open.
 */
package com.dalromex.fonup.features.voicemail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.VippieApplication;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Voice mail screen: the voice messages the server announced, each called to listen to it, and
 * the greeting. Started with the int extra "type" (0 from a voice mail push) or without extras.
 * The server announces a voice message in a SIP message body ~[VM I:'<id>' F:'<caller>'].
 */
public class MainVoicemailActivity extends VippieActivity {
	/**
	 * Group 1 captures the digits of the id and group 2 the caller, which is anything but a quote.
	 * For ~[VM I:'17' F:'1001'] it stores key "17" with value "1001".
	 */
	private static final Pattern VOICE_MESSAGE = Pattern.compile("~\\[VM I:'(\\d+)' F:'([^']*)'\\]");
	private static final String PREFERENCES = "voicemail";

	private final ArrayList<String> mIds = new ArrayList<String>();

	/**
	 * Called for every received SIP message body (may be null); other bodies are ignored.
	 */
	public static void parse(String body) {
		Matcher matcher = VOICE_MESSAGE.matcher(body != null ? body : "");
		if (matcher.find()) {
			// A repeated id overwrites the earlier caller, so each message appears once. apply
			// writes in the background.
			getVoiceMessages(VippieApplication.getContext()).edit().putString(matcher.group(1), matcher.group(2)).apply();
		}
	}

	private static SharedPreferences getVoiceMessages(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voicemail_activity);
		final ArrayList<String> callers = new ArrayList<String>();
		// mIds and callers are filled in the same loop, so one index refers to one message even
		// though getAll gives no fixed order.
		for (Map.Entry<String, ?> entry : getVoiceMessages(this).getAll().entrySet()) {
			mIds.add(entry.getKey());
			// The cast holds because parse only ever stores strings. The raw caller stays in the
			// preferences, and only the list shows the display name.
			callers.add(VippieApplication.getDisplayName((String) entry.getValue()));
		}
		ListView list = (ListView) findViewById(R.id.voicemail_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, callers));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				call("300400msg" + mIds.get(position), callers.get(position));
			}
		});
		findViewById(R.id.voicemail_greeting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				call("300401", "300401");
			}
		});
	}

	/**
	 * @param name shown on the call screen: the greeting's number or the voice message's caller
	 */
	private void call(String user, String name) {
		VippieApplication.makeCall(this, SipUri.create(user, "", name, ""), 1);
	}
}
