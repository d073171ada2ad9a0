/*
 * Turns taps on the like and dislike buttons into listener calls; the body shows no data from the
 * push, so setNotificationContentFromIntent leaves it as inflated.
 */
package com.dalromex.fonup.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.dalromex.fonup.R;

/**
 * Body of the feedback pop-up: "like" leads to rating the app in the market, "dislike" to the
 * feedback form.
 */
public class PushFeedbackContent extends PushNotificationContent {
	private PushFeedbackContentListener mListener;

	public interface PushFeedbackContentListener {
		void redirectionToMarket();
		void redirectionToFeedback();
		void onNegativeFeedbackClicked();
		void onPositiveFeedbackClicked();
	}

	public PushFeedbackContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The buttons only report the choice; this view never calls the listener's redirection
		// methods, so the listener decides where each choice leads.
		findViewById(R.id.push_feedback_positive).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onPositiveFeedbackClicked();
			}
		});
		findViewById(R.id.push_feedback_negative).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onNegativeFeedbackClicked();
			}
		});
	}

	public void setListener(PushFeedbackContentListener listener) {
		mListener = listener;
	}

	/**
	 * Nothing in the intent changes this body.
	 */
	@Override
	public void setNotificationContentFromIntent(Intent intent) {
	}

	@Override
	protected int getNotificationLayout() {
		return R.layout.push_notification_feedback_content;
	}
}
