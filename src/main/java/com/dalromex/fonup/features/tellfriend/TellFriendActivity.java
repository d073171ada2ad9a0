/*
 * Invite screen with two buttons. One opens the SMS composer with the invitation text and no
 * recipient, and the other hands off to FacebookUtility to post on the user's wall.
 */
package com.dalromex.fonup.features.tellfriend;

import android.os.Bundle;
import android.view.View;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;
import com.dalromex.fonup.facebook.FacebookUtility;

/**
 * Invite screen: by SMS or with a post on the Facebook wall.
 */
public class TellFriendActivity extends VippieActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tell_friend_activity);
		findViewById(R.id.tell_friend_by_sms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty number leaves the recipient blank for the user to fill in.
				new TellFriendUtils(TellFriendActivity.this).tellBySms("");
			}
		});
		findViewById(R.id.tell_friend_on_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FacebookUtility.getInstance().postOnWallDialogBox(TellFriendActivity.this);
			}
		});
	}
}
