/*
 * Forwards a tap on its single recharge button to the listener; the push carries nothing this body
 * shows, so it stays as inflated.
 */
package com.dalromex.fonup.push.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.dalromex.fonup.R;

/**
 * Body of the payment-required pop-up: one button that leads to recharging.
 */
public class PushPaymentRequiredContent extends PushNotificationContent {
	private PushPaymentContentListener mListener;

	public interface PushPaymentContentListener {
		void onPaymentRequired();
	}

	public PushPaymentRequiredContent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findViewById(R.id.push_payment_recharge).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener must be set before the button can be tapped; nothing here checks
				// it.
				mListener.onPaymentRequired();
			}
		});
	}

	public void setListener(PushPaymentContentListener listener) {
		mListener = listener;
	}

	@Override
	public void setNotificationContentFromIntent(Intent intent) {
	}

	@Override
	protected int getNotificationLayout() {
		return R.layout.push_notification_payment_content;
	}
}
