/*
 * Status strip for the dialer: it inflates its own layout and exposes setters for a registration
 * line, an account line and a presence icon, while the XMPP setters do nothing.
 */
package com.dalromex.fonup.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.fonup.R;

public class StatusBar extends LinearLayout 
{
	private TextView mXmppAccount;
	private TextView mXmppAccountStatus;
	private View mXmppPanelRow;
	
	private TextView mStatusRegister;
	private TextView mStatusAccount;
	private ImageView mStatusIcon;
	
	/**
	 * Inflates the status layout into this view itself; its children are then looked up in
	 * onFinishInflate.
	 */
	public StatusBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.dialer_status_bar, this);
	}

	@Override
	protected void onFinishInflate() 
	{
		mStatusRegister = (TextView)findViewById(R.id.status_register);
		mStatusAccount = (TextView)findViewById(R.id.status_account);
		mStatusIcon = (ImageView) findViewById(R.id.status_vippie_presence_icon);
	}

	// region Register
	public void setRegisterStateText(String text) 
	{
		mStatusRegister.setText(text);
	}
	
	/**
	 * res is a string resource id, not a literal.
	 */
	public void setRegisterStateText(int res) 
	{
		mStatusRegister.setText(res);
	}
	
	/**
	 * Maps a registration string resource to a dot: green when registered, gray while trying or
	 * when not registered. Any other id hides the icon as INVISIBLE, so it keeps its space in the
	 * layout.
	 */
	public void setStatusIcon(int res) 
	{
		mStatusIcon.setVisibility(View.VISIBLE);
		switch (res)
		{
			case R.string.account_registered:
				mStatusIcon.setImageResource(R.drawable.ic_status_green);
				break;
				
			case R.string.account_trying_register:
				mStatusIcon.setImageResource(R.drawable.ic_status_gray);
				break;
				
			case R.string.account_not_registered:
				mStatusIcon.setImageResource(R.drawable.ic_status_gray);
				break;
				
			default:
				mStatusIcon.setVisibility(View.INVISIBLE);
				break;
		}
	}
	// endregion

	// region Account
	public void setAccountStateText(String text) 
	{
		mStatusAccount.setText(text);
	}
	
	public void setAccountStateText(int res) 
	{
		mStatusAccount.setText(res);
	}
	// endregion
	
	// region XMPP
	public void setXmppAccount(String account)
	{
	}
	
	public void setXmppAccountState(int state) 
	{
	}
	// endregion
}
