/*
 * Compound dial-pad view. The constructor inflates R.layout.dialpad, gives the number TextView to
 * each DialpadButton and the backspace button, and routes the call key, hide key and long press on
 * 1 to the DialpadListener. Every text change passes through mNumberWatcher, which reports the
 * change, resets the looked-up user and schedules mLookUp one second after the last change.
 * mLookUp resolves the number to an app login and asks for a rate for other numbers. It runs on
 * the UI thread through the view's message queue. setListener must be called before the call, hide
 * or voice-mail keys are used.
 */
package com.dalromex.fonup.dialer.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.dialer.widget.buttons.BackspaceButton;
import com.dalromex.fonup.dialer.widget.buttons.DialpadButton;
import com.dalromex.fonup.features.checkrate.ICheckRateHandler;
import com.dalromex.fonup.sip.SipContactsSynchronizationManager;

/**
 * Number field with dial keys, backspace, call key and (in a call) a hide key. The keys edit the
 * number field themselves; changes are reported through DialpadListener.
 */
public class Dialpad extends LinearLayout {

	public interface DialpadListener {
		/**
		 * @param action 0 when a key added one character at the end, 1 for any other change
		 */
		void onNumberChanged(String number, int action);

		void onVoiceMail();

		/**
		 * @param buttonId view id of the pressed key
		 */
		void onKeyPressed(int buttonId);

		void onHideDialpad();

		void onRateResult(ICheckRateHandler.RateInfo info);

		void isVippieNumber(boolean isVippie);
	}

	public static final int ACTION_CHARACTER_ADDED = 0;
	private static final int ACTION_OTHER_CHANGE = 1;
	public static final String SIP_NOT_FOUND = "sip_not_found";
	public static final String NON_VIPPIE_USER = "non_vippie_user";
	private static final int LOOKUP_DELAY = 1000; // ms after the last change

	private static final int[] KEY_IDS = { R.id.dialpad_key_1, R.id.dialpad_key_2, R.id.dialpad_key_3, R.id.dialpad_key_4,
			R.id.dialpad_key_5, R.id.dialpad_key_6, R.id.dialpad_key_7, R.id.dialpad_key_8, R.id.dialpad_key_9,
			R.id.dialpad_key_star, R.id.dialpad_key_0, R.id.dialpad_key_pound };
	/**
	 * A key types its first character; held down it cycles through the others.
	 */
	private static final String[][] KEY_CHARACTERS = { { "1" }, { "2", "a", "b", "c" }, { "3", "d", "e", "f" },
			{ "4", "g", "h", "i" }, { "5", "j", "k", "l" }, { "6", "m", "n", "o" }, { "7", "p", "q", "r", "s" },
			{ "8", "t", "u", "v" }, { "9", "w", "x", "y", "z" }, { "*" }, { "0", "+" }, { "#" } };

	private DialpadListener mListener;
	private TextView mNumber;
	private DialpadButton[] mKeys = new DialpadButton[KEY_IDS.length];
	private View mCallButton;
	private View mHideButton;
	/**
	 * Holds SIP_NOT_FOUND until a lookup for the current text finishes, then either the found
	 * login or NON_VIPPIE_USER.
	 */
	private String mLastUser = SIP_NOT_FOUND;
	private boolean mSearchingInProgress;

	private TextWatcher mNumberWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Example: typing "5" after "12" gives start 2, before 0, count 1 and length 3, so the
			// action is ACTION_CHARACTER_ADDED. Inserting in the middle, pasting or deleting gives
			// ACTION_OTHER_CHANGE.
			int action = before == 0 && count == 1 && start + 1 == s.length() ? ACTION_CHARACTER_ADDED : ACTION_OTHER_CHANGE;
			if (mListener != null) {
				mListener.onNumberChanged(s.toString(), action);
			}
			// Any change makes the previous lookup result stale, so the result is reset before a
			// new lookup is scheduled.
			mLastUser = SIP_NOT_FOUND;
			mSearchingInProgress = s.length() > 0;
			// Removing the pending lookup first means only the last change within LOOKUP_DELAY
			// triggers a lookup. An empty field cancels the lookup and clears the searching flag.
			removeCallbacks(mLookUp);
			if (mSearchingInProgress) {
				postDelayed(mLookUp, LOOKUP_DELAY);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Finds the app login of the typed number; for other numbers asks for the rate.
	 */
	private Runnable mLookUp = new Runnable() {
		@Override
		public void run() {
			String number = getNumber();
			// The number goes through prepareNumber, as in makeDialpadCall, before the login is
			// asked for. A null login means no app user has this number.
			String login = VippieApplication.getSipManager().getSipContactsSynchronizationManager()
					.getVippieLoginForNumber(SipContactsSynchronizationManager.prepareNumber(number));
			mLastUser = login != null ? login : NON_VIPPIE_USER;
			mSearchingInProgress = false;
			// Without a listener, the result is still stored for getSipForNumber but is not
			// reported anywhere.
			if (mListener == null) {
				return;
			}
			mListener.isVippieNumber(login != null);
			ICheckRateHandler checkRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
			// The rate is requested only for numbers with no login, and only when the features
			// manager has a check-rate handler. Rate errors are ignored.
			if (login == null && checkRateHandler != null) {
				checkRateHandler.checkRate(number, new ICheckRateHandler.ICheckRateListener() {
					@Override
					public void onRateResult(ICheckRateHandler.RateInfo info) {
						mListener.onRateResult(info);
					}

					@Override
					public void onError() {
					}
				});
			}
		}
	};

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.dialpad, this);
		mNumber = (TextView) findViewById(R.id.dialpad_number);
		mNumber.addTextChangedListener(mNumberWatcher);
		for (int i = 0; i < KEY_IDS.length; i++) {
			mKeys[i] = (DialpadButton) findViewById(KEY_IDS[i]);
			// Each key writes into mNumber itself, which is why text changes, not key clicks,
			// drive the watcher.
			mKeys[i].setTextView(mNumber);
			mKeys[i].setCharacters(KEY_CHARACTERS[i]);
			DialpadButton.setVippieLikeFont(mKeys[i]);
		}
		((BackspaceButton) findViewById(R.id.dialpad_btn_backspace)).setTextView(mNumber);
		mCallButton = findViewById(R.id.dialpad_btn_dialer_call);
		mCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The call key reports its own view id. If mListener has not been set, the click
				// throws.
				mListener.onKeyPressed(v.getId());
			}
		});
		mHideButton = findViewById(R.id.dialpad_btn_hide);
		mHideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onHideDialpad();
			}
		});
		// A long press on "1" asks for the voice mail.
		mKeys[0].setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mListener.onVoiceMail();
				return true;
			}
		});
	}

	public void setListener(DialpadListener listener) {
		mListener = listener;
	}

	public String getNumber() {
		return mNumber.getText().toString();
	}

	public void clearNumber() {
		// When the field held text, clearing it goes through the watcher: the listener sees
		// ACTION_OTHER_CHANGE with an empty number, and any pending lookup is cancelled.
		mNumber.setText("");
	}

	public void setVibration(boolean enabled) {
		for (DialpadButton key : mKeys) {
			key.setVibrationEnabled(enabled);
		}
	}

	public void setSounds(boolean enabled) {
		for (DialpadButton key : mKeys) {
			key.setSoundEnabled(enabled);
		}
	}

	/**
	 * Releases every key, which stops the character cycling of a held key.
	 */
	public void cancelAllButtons() {
		for (DialpadButton key : mKeys) {
			key.actionCancel();
		}
	}

	public void setOnlyDigits(boolean onlyDigits) {
		for (int i = 0; i < mKeys.length; i++) {
			// With onlyDigits set, each key keeps only its first character. For example, the 2 key
			// types only "2" and the 0 key loses "+".
			mKeys[i].setCharacters(onlyDigits ? new String[] { KEY_CHARACTERS[i][0] } : KEY_CHARACTERS[i]);
		}
	}

	/**
	 * In a call: no call key, a key that hides the dialpad instead.
	 */
	public void setUpCallingDialpad() {
		mCallButton.setVisibility(View.GONE);
		mHideButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The FONup login found for the number, else "sip_not_found" (not looked up) or
	 * "non_vippie_user".
	 */
	public String getSipForNumber(String number) {
		// Returns mLastUser, which matches the field's current text once isSearchingInProgress is
		// false.
		return mLastUser;
	}

	public boolean isSearchingInProgress() {
		return mSearchingInProgress;
	}

	/**
	 * Resets to the not-looked-up state without cancelling a pending lookup, so that lookup can
	 * still store a result later.
	 */
	public void clearLastUser() {
		mLastUser = SIP_NOT_FOUND;
	}
}
