package com.dalromex.fonup.features.voicemail;

import android.os.Bundle;

import com.dalromex.fonup.VippieActivity;

/**
 * Voice mail screen. Started with the int extra "type" (0 from a voice mail push) or without
 * extras.
 */
public class MainVoicemailActivity extends VippieActivity {

	/**
	 * Called for every received SIP message body (may be null); other bodies are ignored.
	 */
	public static void parse(String body) {
		// TODO(fill): recognise a voice mail notification in the message body and keep its messages for the list
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// TODO(fill): voice mail list; listening calls 300400msg<id>, the greeting calls 300401
	}
}
