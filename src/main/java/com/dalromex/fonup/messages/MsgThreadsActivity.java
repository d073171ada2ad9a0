/*
 * Lists one row per conversation from MessagesRepository.fetchThreads and rebuilds the list
 * whenever the repository reports a change. A tap passes the row's type, address and login to
 * MessagesActivity, so mThreads must stay aligned with the rows shown.
 */
package com.dalromex.fonup.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.VippieApplication;
import com.jalvatra.messages.Message;

import java.util.Vector;

/**
 * Conversations, newest first, each with its last message; a tap opens the conversation, the new
 * message button an empty one.
 */
public class MsgThreadsActivity extends VippieActivity implements MessagesRepository.OnMessagesChangeListener {
	/**
	 * Replaced on each refresh; its indexes match the list rows.
	 */
	private Vector<Message> mThreads;
	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_threads_activity);
		mList = (ListView) findViewById(R.id.msg_threads_list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mThreads, which is replaced together with the adapter so the
				// two stay in step.
				Message message = mThreads.get(position);
				Intent intent = new Intent(MsgThreadsActivity.this, MessagesActivity.class);
				intent.putExtra("MESSAGES_TYPE", message.getType());
				intent.putExtra("EXTRA_ADDRESS", message.getAddress());
				intent.putExtra("EXTRA_LOGIN", message.getLogin());
				startActivity(intent);
			}
		});
		findViewById(R.id.msg_threads_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No extras are passed, so MessagesActivity asks for the recipient.
				startActivity(new Intent(MsgThreadsActivity.this, MessagesActivity.class));
			}
		});
		MessagesRepository.getInstance().addListener(this);
		// Called once directly, to fill the list before any change happens.
		onMessagesChanged();
	}

	@Override
	protected void onDestroy() {
		MessagesRepository.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onMessagesChanged() {
		// Changes can be reported from other threads, so the reload runs on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mThreads = MessagesRepository.getInstance().fetchThreads();
				String[] rows = new String[mThreads.size()];
				for (int i = 0; i < rows.length; i++) {
					Message message = mThreads.get(i);
					// Shows the display name and the last body unescaped, so typed "~[..." appears
					// just as it was typed.
					rows[i] = VippieApplication.getDisplayName(message.getAddress()) + ": " + MessageBodyEscapingHelper.unescape(message.getBody());
				}
				// A new adapter is set on each refresh instead of updating the old one.
				mList.setAdapter(new ArrayAdapter<String>(MsgThreadsActivity.this, android.R.layout.simple_list_item_1, rows));
			}
		});
	}
}
