/*
 * Runs the dialer screen: a dialpad whose number edits toggle add and clear icons, a status bar
 * that tracks SIP registration, and a balance button fed by the balance handler. Callbacks for
 * balance, SIP presence, XMPP contacts, contact photos and SIP manager events are routed into
 * mHandler messages or posted runnables, so view changes run on the thread that built the
 * activity. Dialing goes from the call key or the dialpad call button through callFromDialpad to
 * makeDialpadCall, while the buddy dialog built in initDialog offers free, video or paid calls and
 * an SMS invite for the current number. The presence listener is added in onResume and removed in
 * onPause, and the balance listener lives from onCreate to onDestroy. Contact rows are served by
 * the inner entry handler, which picks icons, avatar and presence support and context-menu actions
 * per contact.
 */
package com.dalromex.fonup.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.activation.SilentCodeActivationHandler;
import com.dalromex.fonup.callslog.CallsLogActivity;
import com.dalromex.fonup.contacts.ContactEntry;
import com.dalromex.fonup.contacts.ContactInfoActivity;
import com.dalromex.fonup.contacts.ContactNumbers;
import com.dalromex.fonup.contacts.ContactsActivity;
import com.dalromex.fonup.contacts.IRegularContactEntryHandler;
import com.dalromex.fonup.contacts.RegularContactEntry;
import com.dalromex.fonup.dialer.widget.Dialpad;
import com.dalromex.fonup.dialer.widget.StatusBar;
import com.dalromex.fonup.features.balance.IBalanceHandler;
import com.dalromex.fonup.features.checkrate.ICheckRateHandler;
import com.dalromex.fonup.features.recharge.RechargeActivity;
import com.dalromex.fonup.features.tellfriend.TellFriendUtils;
import com.dalromex.fonup.features.voicemail.MainVoicemailActivity;
import com.dalromex.fonup.messages.MsgThreadsActivity;
import com.dalromex.fonup.service.xmpp.IXmppContactsRepository;
import com.dalromex.fonup.service.xmpp.IXmppManager;
import com.dalromex.fonup.service.xmpp.XmppAccount;
import com.dalromex.fonup.service.xmpp.XmppContact;
import com.dalromex.fonup.service.xmpp.XmppError;
import com.dalromex.fonup.service.xmpp.XmppListenerStub;
import com.dalromex.fonup.service.xmpp.XmppPresence;
import com.dalromex.fonup.service.xmpp.XmppVCard;
import com.dalromex.fonup.service.xmpp.core.XmppContactsRepository;
import com.dalromex.fonup.settings.SettingsActivity;
import com.dalromex.fonup.util.IImageRepository;
import com.dalromex.fonup.util.LogCollector;
import com.dalromex.fonup.util.NativeActionInterceptHelper;
import com.dalromex.fonup.util.StringUtils;
import com.dalromex.fonup.util.VersionManager;
import com.dalromex.fonup.widget.BottomBar;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipMwiManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.text.DecimalFormat;

public class DialerActivity extends BaseDialerActivity implements DialogInterface.OnDismissListener {
	
	/**
	 * Built in onCreate by initDialog, before any view lookup; its callbacks read the dialpad
	 * number at click time, not at creation.
	 */
	private BuddyDialog buddyDialog;
	
	/**
	 * Assigned first in onCreate so initDialog and its anonymous callbacks receive a non-null
	 * activity.
	 */
	private DialerActivity mActivity;
	
	/**
	 * Compared by identity in onDismiss; it is cleared only when this exact dialog is dismissed.
	 */
	private AlertDialog mPresenceSubscriptionRequestDialog;
	
	protected static final int MENU_ITEM_FIRST = 7;
	
	private IBalanceHandler mBalanceHandler;
	
	/**
	 * Message codes for mHandler; handleMessage acts on the show/hide number actions, status bar
	 * update, set balance and get balance codes.
	 */
	private static final int MSG_SET_CONTACTS = 2;
	private static final int MSG_LOAD_CONTACTS = 003;
	private static final int MSG_NOTIFY_DATA_SET_CHANGED = 004;
	private static final int MSG_SET_BALANCE = 005;
	private static final int MSG_SHOW_NUMBER_ACTIONS = 7;
	private static final int MSG_UPDATE_STATUS_BAR = 8;
	private static final int MSG_HIDE_NUMBER_ACTIONS = 9;
	private static final int MSG_GET_BALANCE = 10;
	
	/**
	 * Context-menu item IDs built and matched by the entry handler; CUSTOM_MENU_ITEM_ID is matched
	 * in onOptionsItemSelected.
	 */
	private static final int MENU_ITEM_DETAILS = 1;
	private static final int MENU_ITEM_ADD_CONTACT = 2;
	private static final int MENU_ITEM_EDIT = 3;
	private static final int MENU_ITEM_CALL = 4;
	private static final int MENU_ITEM_SEND_MESSAGE = 5;
	private static final int MENU_ITEM_SEND_CHECKRATE = 6;
	private static final int CUSTOM_MENU_ITEM_ID = 10;
	/**
	 * Always two decimals, for example 7.5 becomes "7.50" and 0 becomes "0.00".
	 */
	private static final DecimalFormat VALUE_TOP_BALANCE = new DecimalFormat("0.00");
	
	private Animation mShowAnim;
	private Animation mHideAnim;
	
	private AlertDialog mAlertDialog;
	
	private Dialpad mDialpad;
	//Button
	private com.dalromex.fonup.widget.Button mButtonDialpad;
	private com.dalromex.fonup.widget.Button mButtonMore;
	//DialpadView Icons
	private ImageView mAddIcon,mClearIcon;
	//BottomBar
	private BottomBar mBottomBar;
	//StatusBar
	private StatusBar mStatusBar;
	private WebView mAdvertView;
	
	/**
	 * Set when a list change arrives while notifications are disabled, so re-enabling replays
	 * exactly one pending notification.
	 */
	private boolean mDataSetChangedNotificationRequested;
	private boolean mDataSetChangedNotificationEnabled;
	
	private Button mAddContactButton;
	/**
	 * Time the searching state was shown; handleMsg measures elapsed time from it to delay the
	 * next dialog state.
	 */
	private long showSearchMessageTime;
	private Button mBalanceButton;
	private Button mRechargeButton;
	
	private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener(){
		
		@Override
		public void onBalance(String balance) {
			// The balance string is handed to mHandler so the button text is set on the handler's
			// thread, whatever thread calls onBalance.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BALANCE, balance));
		}

		// Errors leave the balance button showing its previous text.
		@Override
		public void onError() {
		}
		
		// A value that fails to parse is logged and formatted as zero, so "abc" gives the currency
		// prefix plus "0.00", and "7.5" gives the prefix plus "7.50".
		private String trimBalanceToFromat(String balance){
			double bal = 0.0;
			try{
				bal = Double.parseDouble(balance);
			}catch (NumberFormatException e) {
				Log.w("Cannot parse balance:" + balance);
			}
			return VersionManager.CURRENCY+VALUE_TOP_BALANCE.format(bal);
		}
	};
	
	/**
	 * Created with no looper argument, so it is bound to the thread that constructs the activity
	 * and all cases below run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_NUMBER_ACTIONS:
				mAddIcon.setVisibility(View.VISIBLE);
				mClearIcon.setVisibility(View.VISIBLE);
				break;
			case MSG_HIDE_NUMBER_ACTIONS:
				mAddIcon.setVisibility(View.INVISIBLE);
				mClearIcon.setVisibility(View.INVISIBLE);
				break;
			// arg1 carries a string resource ID, used both for the text and to pick the status
			// icon.
			case MSG_UPDATE_STATUS_BAR:
				if (mStatusBar != null) {
					mStatusBar.setRegisterStateText(msg.arg1);
					mStatusBar.setStatusIcon(msg.arg1);
				}
				break;	
			case MSG_SET_BALANCE:
				String balance = (String) msg.obj;
				// The button text is replaced only when getBalanceType returns false; otherwise
				// the balance is dropped.
				if(!VippieApplication.getSettings().getBalanceType())
					mBalanceButton.setText(balance);
				break;
			case MSG_GET_BALANCE:
				// The handler is fetched from the features manager on each request, so this works
				// even if mBalanceHandler has been cleared in onDestroy.
				IBalanceHandler bh = VippieApplication.getFeaturesManager().getBalanceHandler();
				if(bh!=null)
					bh.check(IBalanceHandler.OnAction.REFRESH);
				break;
			}
		}
		
	};
	
	/**
	 * Kept as final fields so the same listener object passed to an add call is the one passed to
	 * the matching remove call.
	 */
	private final RegularContactEntryHandler mRegularContactEntryHandler = new RegularContactEntryHandler();
	private final XmppListener mXmppListener = new XmppListener();
	private final XmppContactsListener mXmppContactsListener = new XmppContactsListener();
	private final RegularContactImageReadyCallback mRegularContactImageReadyCallback = new RegularContactImageReadyCallback();
	private final ISipPresenceManager.ISipPresenceListener mSipPresenceListener = new SipPresenceListener();
	
	
	private DialpadListener mDialpadListener = new DialpadListener();
	
	/**
	 * Order matters: mActivity is set before initDialog uses it, views are looked up before
	 * listeners touch them, and the balance listener is registered before MSG_GET_BALANCE is
	 * queued so the refreshed value reaches the button.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		mActivity = this;
		
		mShowAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		mHideAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		initDialog();
		mStatusBar = (StatusBar) findViewById(R.id.dialpad_status_bar);		
		mDialpad = (Dialpad) findViewById(R.id.dialer_dialpad);
		mDialpad.setListener(mDialpadListener);
		mDialpad.setVisibility(View.VISIBLE);
		mAddIcon = (ImageView) findViewById(R.id.add_contact_icon);
		mClearIcon = (ImageView) findViewById(R.id.clear_number_icon);
		mBalanceButton = (Button) findViewById(R.id.dialpad_btn_balance);
		mBalanceButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				startRechargeActivity();
			}
		});
		
		mAddIcon.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				contactAdd(getNumber());
			}		
		});
		mClearIcon.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				mDialpad.clearNumber();
			}		
		});
		
		// Registration may already be under way when the screen is created, so the status bar is
		// brought up to date now instead of waiting for the next registration callback.
		if (getSipManager().isRegistering()) {
			onRegistrationStarted();
		}
		
		mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
		if (mBalanceHandler != null) {
			mBalanceHandler.registerListener(mBalanceListener);
			
		}
		// Queued rather than run directly, so the balance refresh happens after onCreate returns.
		mHandler.sendEmptyMessage(MSG_GET_BALANCE);
		// The launch intent goes through the same call-intercept path as intents delivered later
		// to onNewIntent.
		handleActivityStartIntent(getIntent());
	}
	
	/**
	 * Synchronized with notifyDataSetChanged so the enabled and requested flags change together
	 * when callbacks arrive from other threads.
	 */
	private synchronized void setDataChangeNotificationsEnabled(boolean enabled) {
		mDataSetChangedNotificationEnabled = enabled;
		
		if (enabled && mDataSetChangedNotificationRequested) {
			notifyDataSetChanged(false);
		}
	}
	
	/**
	 * A count change always notifies; other changes notify only while enabled and otherwise set
	 * the pending flag. Example: a presence change while disabled sets requested to true, and a
	 * later enable sends one MSG_NOTIFY_DATA_SET_CHANGED and clears it.
	 */
	private synchronized void notifyDataSetChanged(boolean entriesCountChanged) {
		if (entriesCountChanged || mDataSetChangedNotificationEnabled) {
			mDataSetChangedNotificationRequested = false;
			mHandler.sendEmptyMessage(MSG_NOTIFY_DATA_SET_CHANGED);
		} else {
			mDataSetChangedNotificationRequested = true;
		}
	}
	
	private String getNumber() {
		return mDialpad.getNumber();
	}
	@Override
	protected void onResume() {
		super.onResume();		
		registerListeners();		
		updateRegistrationStatus();
		
		Settings settings = VippieApplication.getSettings();
		mDialpad.setVibration(settings.isButtonsVibrationEnabled());
		mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());
		checkPresenceSubscriptionAllowanceRequests();
		checkBalance();
		// Passing true forces the notification regardless of the enabled flag, so the list is
		// refreshed on every resume.
		notifyDataSetChanged(true);
	}

	private void registerListeners() {		
		VippieApplication.getSipManager().getPresenceManager().addPresenceListener(mSipPresenceListener);
	}
	
	private void checkPresenceSubscriptionAllowanceRequests() {
		int count = VippieApplication.getSipManager().getPresenceManager().getPendingPresenceSubscriptionRequestCount();
		// No dialog for zero pending requests.
		if (count > 0) {
			showPresenceSubscriptionAllowanceRequestDialog(count);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterListeners();
		mDialpad.setVibration(false);
		mDialpad.setSounds(false);
		mDialpad.cancelAllButtons();
	}
	
	private void unregisterListeners() {
		VippieApplication.getSipManager().getPresenceManager().removePresenceListener(mSipPresenceListener);
		VippieApplication.getXmppManager().removeListener(mXmppListener);
	}
	
	private void showPresenceSubscriptionAllowanceRequestDialog(int pendingRequestCount) {
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Cheap identity check first, then rechecked under the lock so the field is only cleared
		// if it still holds the dismissed dialog.
		if (dialog == mPresenceSubscriptionRequestDialog) {
			synchronized (this) {
				if (mPresenceSubscriptionRequestDialog == dialog) {
					mPresenceSubscriptionRequestDialog = null;
				}
			}
		}
	}
	
	protected final void updateRegistrationStatus() {
		// Posted to mHandler so registration callbacks from any thread can call it while view
		// updates run on the handler's thread. Branches go in order: activation, registered,
		// trying, not registered, and each uses one resource ID for both text and icon.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// activation check is switched off
				boolean activationCheckEnabled = false;
				SilentCodeActivationHandler activationHandler = null;
				if (mStatusBar != null) {
					if (activationCheckEnabled && activationHandler.isActivationNeeded()) 
					{
						mStatusBar.setAccountStateText(null);
						mStatusBar.setRegisterStateText(R.string.account_activation_required);
						mStatusBar.setStatusIcon(R.string.account_activation_required);
					} 
					else if (isRegistered()) 
					{
						// Unlike the other branches, the account text is left as it was.
						mStatusBar.setRegisterStateText(R.string.account_registered);
						mStatusBar.setStatusIcon(R.string.account_registered);
					} 
					else if (isTryingToRegister()) {
						mStatusBar.setAccountStateText(null);
						mStatusBar.setRegisterStateText(R.string.account_trying_register);
						mStatusBar.setStatusIcon(R.string.account_trying_register);
					} else {
						mStatusBar.setAccountStateText(null);
						mStatusBar.setRegisterStateText(R.string.account_not_registered);
						mStatusBar.setStatusIcon(R.string.account_not_registered);
					}	
				}
			}
		});
	}
	
	private void updateXmppRegistrationStatus() {
	}
	
	private void handleLastXmppRegistrationErrorIfExists() {
		// Consumes the stored error: it is cleared before the dialog is shown, so the same error
		// is shown at most once, and it is cleared even when there is no account to show it for.
		IXmppManager mgr = VippieApplication.getXmppManager();
		XmppError lastError = mgr.getLastRegistrationError();
		if (lastError != null) {
			mgr.setLastRegistrationError(null);
			XmppAccount account = mgr.getAccount();
			if (account != null) {
				VippieApplication.getXmppManager().showXmppRegistrationErrorDialog(this, account, lastError);
			}
		}
	}

	@Override
	protected void onDestroy() {
		mRegularContactImageReadyCallback.destroy();
		if (mBalanceHandler != null) {
			mBalanceHandler.unregisterListener(mBalanceListener);
			mBalanceHandler = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleActivityStartIntent(intent);
		// Only intents with an action reset the screen: the dialpad is shown and its number
		// cleared.
		if (intent.getAction() != null && mDialpad != null){
			showDialpad(false);
			mDialpad.clearNumber();
		}
	}
	
	private void handleActivityStartIntent(Intent intent) {
		// A null intent is ignored; a new intercept helper is created for each intent.
		if (intent != null) {
			NativeActionInterceptHelper nativeActionInterceptHelper = new NativeActionInterceptHelper(this);
			nativeActionInterceptHelper.handleCallInterceptFromIntentIfProvided(intent);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			handled = false;
			break;
		case KeyEvent.KEYCODE_CALL: 
			if (isDialpadVisible()) {
				callFromDialpad();
			}
			handled = true;
			break;
		default:
			handled = super.onKeyUp(keyCode, event);
			break;
		}
		return handled;
	}
	
/**
 * A null or empty number does nothing; a non-empty number goes straight to makeDialpadCall without
 * passing through handleVippieCheckAndCall.
 */
private void callFromDialpad(){
		Log.d("DialerActivity: callFromDialpad: getSipForNumber: " + mDialpad.getSipForNumber(getNumber()));
		if (mDialpad != null) {
			String number = getNumber();
			if (!StringUtils.isNullOrEmpty(number)){	
				makeDialpadCall(number);
			}
		}
	}
	
	/**
	 * Three outcomes from the dialpad lookup: search still running with no SIP address records the
	 * time and shows the searching state; no address or a non-user result places a paid call at
	 * once; any other result shows the dialog in its user state.
	 */
	private void handleVippieCheckAndCall(String number) {
		
		if (mDialpad.isSearchingInProgress() && mDialpad.getSipForNumber(number).equals(Dialpad.SIP_NOT_FOUND)) {
			showSearchMessageTime = System.currentTimeMillis();
			// show the "searching" state of the dialog
			buddyDialog.getHandler().sendEmptyMessage(BuddyDialog.MSG_SEARCHING);
		} else  if (mDialpad.getSipForNumber(number).equals(Dialpad.SIP_NOT_FOUND) || mDialpad.getSipForNumber(number).equals(Dialpad.NON_VIPPIE_USER)) {
			makeDialpadCall(number);
		} else {
			Log.d("DialerActivity: smake free call to : " + mDialpad.getSipForNumber(number));			
			buddyDialog.getHandler().sendEmptyMessage(BuddyDialog.MSG_VIPPIE_USER);
			buddyDialog.show();
		}		
	}
	
	private void initDialog(){
		// Each callback reads getNumber when clicked, so the dialog always acts on the number
		// currently on the dialpad.
		buddyDialog = new BuddyDialog(mActivity, new BuddyDialog.IBuddyDialog() {
			
			@Override
			public void makePaidCall() {
				makeDialpadCall(getNumber());	
			}
			
			@Override
			public void makeFreeVideoCall() {
				// The SipUri combines the SIP value the dialpad resolved for the current number
				// with the typed number; the call type argument is 2 here and 1 for makeFreeCall,
				// and the last resolved user is cleared after the call starts.
				SipUri sipuri = SipUri.create(mDialpad.getSipForNumber(getNumber()), "", getNumber(), "");
				VippieApplication.makeCall(mActivity, sipuri, 2);
				mDialpad.clearLastUser();
			}
			
			@Override
			public void makeFreeCall() {
				SipUri sipuri = SipUri.create(mDialpad.getSipForNumber(getNumber()), "", getNumber(), "");
				VippieApplication.makeCall(mActivity, sipuri, 1);
				mDialpad.clearLastUser();
			}
			
			@Override
			public void inviteBySMS() {
				TellFriendUtils tellFriendUtils = new TellFriendUtils(mActivity);
				tellFriendUtils.tellBySms(getNumber());
				
			}
		});
	}
	
	@Override
	protected boolean isKeyHandled(int keyCode) {
		// Claims the call key so it matches what onKeyUp consumes; other keys defer to the base
		// class.
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			handled = true;
			break;
		default:
			handled = super.isKeyHandled(keyCode);
		}
		return handled;
	}
	
	/* Menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dialer, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The log collection item is hidden each time the menu is prepared.
		MenuItem logCollectorItem = menu.findItem(R.id.dialer_menu_collect_logs);
		logCollectorItem.setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so every listed case counts as handled; only the default branch asks
		// super.
		boolean handled = true;
		
		switch (item.getItemId()) {
		case CUSTOM_MENU_ITEM_ID:
			customMenuItemAction();
			break;
		case R.id.dialer_menu_quit:
			exit();
			break;
		case R.id.dialer_menu_collect_logs:
			collectAndSendLogs();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	private void customMenuItemAction() {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("");
		viewIntent.setData(uri);
		startActivity(viewIntent);
	}
	
	private void collectAndSendLogs() {
		LogCollector.handleSystemLog(this);
	}
	
	@Override
	protected void onSipManagerOpen() {
		super.onSipManagerOpen();		
	}
	
	@Override
	protected void onSipManagerClose() {
		super.onSipManagerClose();
		// The not-registered resource ID travels in arg1 and reaches the status bar through the
		// MSG_UPDATE_STATUS_BAR case.
		Message msg = mHandler.obtainMessage(MSG_UPDATE_STATUS_BAR, R.string.account_not_registered, 0);
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onRegistrationStarted() {
		super.onRegistrationStarted();
		updateRegistrationStatus();
	}

	@Override
	protected void onRegistrationResult(int regCode, int regExpires, String regReason) {
		super.onRegistrationResult(regCode, regExpires, regReason);
		updateRegistrationStatus();
	}
	
	private void checkBalance() {
		// Skipped when no balance handler exists or after onDestroy has cleared it.
		if (mBalanceHandler != null) {			
			mBalanceHandler.check(IBalanceHandler.OnAction.ON_REGISTRATION, "");			
		}
	}
	
	@Override
	protected void onNewVoiceMessages(int newCount, int count) {
		super.onNewVoiceMessages(newCount, count);
	}
	
	@Override
	protected void onMwiOpen(ISipMwiManager mwiManager) {
		super.onMwiOpen(mwiManager);		
	}
		
	@Override
	protected void onMwiClose() {
		super.onMwiClose();
		// Cancels a voicemail dialog that is still open, since it depends on the MWI manager that
		// just closed.
		if (mAlertDialog != null) {
			mAlertDialog.cancel();
		}
	}
	
	public boolean isDialpadVisible() {
		// Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
		return mDialpad.getVisibility() == View.VISIBLE;
	}
	
	public void showDialpad(boolean animation) {
		// Does nothing when the dialpad is already visible; the fade-in runs only when requested,
		// and the button icon switches to the hide variant.
		if (!isDialpadVisible()) {
			mDialpad.setVisibility(View.VISIBLE);
			if (animation) {
				mDialpad.startAnimation(mShowAnim);
			}
			mButtonDialpad.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_btn_dialer_hide, 0, 0, 0);
		}
	}
	
	/**
	 * Answers the contact list rows: taps call the contact, the row button opens details or adds a
	 * contact, and context menus list per-contact actions.
	 */
	private class RegularContactEntryHandler implements IRegularContactEntryHandler {
		
		@Override
		public void onContactEntryClick(ContactEntry contactEntry) {
			RegularContactEntry entry = (RegularContactEntry) contactEntry;
			makeCall(entry.getContact());
		}
		
		@Override
		public void onContactButtonClick(Contact contact) {
			// A non-negative id opens the stored contact's details; a negative id offers to add
			// the current phone, and nothing happens if there is none.
			if (contact.getId() >= 0) {
				contactDetails(contact);
			} else {
				if (contact.getCurrentPhone() != null) {
					contactAdd(contact.getCurrentPhone().getUri().getUriString());
				}
			}
		}
		
		@Override
		public Bitmap getAvatarBitmap(Contact contact) {
			// The repository may finish loading the photo later, in which case
			// RegularContactImageReadyCallback triggers a list refresh.
			return VippieApplication.getContactsRepository().getContactPhoto(contact, mRegularContactImageReadyCallback);
		}
		
		@Override
		public int getIconForContact(Contact contact) {
			return getDefaultIconForContact();
		}
		
		@Override
		public boolean isAvatarSupported(Contact contact) {
			// Contacts tagged with a call log entry of type 0, 1 or 2 get no avatar; any other
			// type, or an untagged contact, does.
			if (contact.getTag() instanceof CallsLogEntry) {
				CallsLogEntry entry = (CallsLogEntry) contact.getTag();
				switch (entry.getType()) {
				case 0:
				case 1:
				case 2:
					return false;
				default:
					return true;
				}
			}
			return true;
		}
		
		@Override
		public boolean isPresenceSupported(Contact contact) {
			// Same type rule as isAvatarSupported, here deciding presence display.
			if (contact.getTag() instanceof CallsLogEntry) {
				CallsLogEntry entry = (CallsLogEntry) contact.getTag();
				switch (entry.getType()) {
				case 0:
				case 1:
				case 2:
					return false;				
				default:
					return true;
				}
			}
			return true;
		}
		
		@Override
		public int getDefaultIconForContact() {
			return R.drawable.ic_list_contact;
		}
		
		@Override
		public int getIconButtonIconForContact(Contact contact) {
			// Uses the same non-negative id rule as onContactButtonClick, so the icon matches the
			// action the button performs.
			return contact.getId() >= 0 ? R.drawable.ic_list_details : R.drawable.ic_list_add;
		}
		
		@Override
		public void onCreateContextMenu(ContactEntry contactEntry, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			RegularContactEntry entry = (RegularContactEntry) contactEntry;
			Contact contact = entry.getContact();
			menu.setHeaderTitle(VippieApplication.getDisplayName(contact, getString(R.string.contact_name_default)));
			// Here a strictly positive id gets details and edit; an id of 0 or below gets only the
			// add item.
			if (contact.getId() > 0) {
				menu.add(Menu.NONE, MENU_ITEM_DETAILS, Menu.NONE, R.string.menu_details);
				menu.add(Menu.NONE, MENU_ITEM_EDIT, Menu.NONE, R.string.menu_edit);
			} else {
				menu.add(Menu.NONE, MENU_ITEM_ADD_CONTACT, Menu.NONE, R.string.menu_add_contact);
			}			
			menu.add(Menu.NONE, MENU_ITEM_CALL, Menu.NONE, R.string.menu_call);
			// Message and rate items appear only when VersionManager reports the feature as
			// supported.
			if (VersionManager.isMessagesSupported()) {
				menu.add(Menu.NONE, MENU_ITEM_SEND_MESSAGE, Menu.NONE, R.string.menu_send_msg);
			}
			if (VersionManager.isCheckRateSupported()) {
				menu.add(Menu.NONE, MENU_ITEM_SEND_CHECKRATE, Menu.NONE, R.string.menu_checkrate);
			}
		}
		
		@Override
		public boolean onMenuItemSelected(ContactEntry contactEntry, int panelId, MenuItem item) {
			boolean handled = false;
			RegularContactEntry entry = (RegularContactEntry) contactEntry;
			Contact contact = entry.getContact();
			switch (item.getItemId()) {
			case MENU_ITEM_ADD_CONTACT:
				contactAdd(contact.getCurrentPhone().getUri().getUriString());
				handled = true;
				break;
			case MENU_ITEM_DETAILS:
				contactDetails(contact);
				handled = true;
				break;
			case MENU_ITEM_EDIT:
				contactEdit(contact);
				handled = true;
				break;
			case MENU_ITEM_CALL:
				makeCall(contact);
				handled = true;
				break;
			case MENU_ITEM_SEND_MESSAGE: 
				sendMessage(contact);
				handled = true; 
				break;
			case MENU_ITEM_SEND_CHECKRATE: 
				checkRate(contact.getCurrentPhone().getUri().getUriString()); 
				handled = true; 				
				break;
			default:
				// IDs not built in onCreateContextMenu fall back to the activity's own menu
				// handling.
				handled = DialerActivity.super.onMenuItemSelected(panelId, item);
			}
			return handled;
		}
	}
	
	/**
	 * Photo results arriving after destroy are ignored, as are null bitmaps; a real image triggers
	 * a list notification that may be deferred.
	 */
	private class RegularContactImageReadyCallback implements IImageRepository.IImageRepositoryCallback<Contact> {
		private boolean mDestroyed;
		
		@Override
		public void onImageReady(Contact contact, final Bitmap bitmap) {
			if (!mDestroyed) {
				if (bitmap != null) {
					notifyDataSetChanged(false);
				}
			}
		}
		
		public void destroy() {
			mDestroyed = true;
		}
	}
	
	/**
	 * Each callback moves its work to the UI thread and logs rather than rethrows any exception
	 * thrown there.
	 */
	private class XmppListener extends XmppListenerStub {
		
		@Override
		public void onConnected(XmppAccount account) {
			updateXmppRegistrationStatus();
		}
		
		@Override
		public void onConnectionError(final XmppAccount account, final XmppError error) {
			// Clears any stored last registration error, since this listener shows the error
			// dialog itself.
			VippieApplication.getXmppManager().setLastRegistrationError(null);
			showXmppRegistrationErrorDialog(account, error);
		}
		
		@Override
		public void onDisconnected(XmppAccount account) {
			updateXmppRegistrationStatus();
		}
		
		private void updateXmppRegistrationStatus() {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						DialerActivity.this.updateXmppRegistrationStatus();
					} catch (Exception e) {
						Log.e(String.format("Error while updating xmpp registration status: %s", e));
					}
				}
			});
		}
		
		private void showXmppRegistrationErrorDialog(final XmppAccount account, final XmppError error) {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						VippieApplication.getXmppManager().showXmppRegistrationErrorDialog(DialerActivity.this, account, error);
					} catch (Exception e) {
						Log.e(String.format("Error while showing xmpp error dialog: %s", e));
					}
				}
			});
		}
	}
	
	/**
	 * Single contact or presence changes pass false and may be deferred; a whole contact list
	 * change passes true and always notifies.
	 */
	private class XmppContactsListener implements IXmppContactsRepository.IXmppContactsRepositoryListener {
		
		@Override
		public void onContactChanged(IXmppContactsRepository repository, XmppContact contact) {
			notifyDataSetChanged(false);
		}
		
		@Override
		public void onContactsChanged(IXmppContactsRepository repository) {
			notifyDataSetChanged(true);
		}
		
		@Override
		public void onPresenceChanged(IXmppContactsRepository repository, XmppContact contact, XmppPresence presence) {
			notifyDataSetChanged(false);
		}
		
		@Override
		public void onPresencesChanged(IXmppContactsRepository repository) {
			notifyDataSetChanged(false);
		}

		@Override
		public void onVCardChanged(XmppContactsRepository xmppContactsRepository, XmppContact contact, XmppVCard data) {
		}
	}
	
	/**
	 * Presence changes feed the deferred list notification; a permission change rechecks the
	 * pending request count.
	 */
	private class SipPresenceListener implements ISipPresenceManager.ISipPresenceListener {
		
		@Override
		public void onPresenceChanged(final SipUri uri, final int presenceCode, final String presenceStatus) {
			notifyDataSetChanged(false);
		}

		@Override
		public void onAllPresencesChanged() {
			notifyDataSetChanged(false);
		}
		
		@Override
		public void onPresenceSubscriptionRequestPermissionChanged(SipUri uri, int permission) {
			int numberOfRequests = VippieApplication.getSipManager().getPresenceManager().getPendingPresenceSubscriptionRequestCount();
			
			if (numberOfRequests > 0) {
				showPresenceSubscriptionAllowanceRequestDialog(numberOfRequests);
			}
		}

		@Override
		public void onPresenceHasAlc(SipUri uri, String alc) {
		}
	}
	
	protected void exit() {
		// The application-wide exit runs before this activity finishes.
		VippieApplication.exitApp();
		finish();
	}
	
	protected void settings() {
		startActivity(new Intent(this, SettingsActivity.class));
	}
	
	protected void callslog() {
		startActivity(new Intent(this, CallsLogActivity.class));
	}
	
	protected void contacts() {
		startActivity(new Intent(this, ContactsActivity.class));
	}
	
	protected void checkRate(String number) {
		Intent checkRate = new Intent(this, CheckrateActivity.class);
		// The prefix extra is added only for a non-null, non-empty number.
		if (number != null && number.length() > 0) {
			checkRate.putExtra("EXTRA_PREFIX", number);
		}
		startActivity(checkRate);
	}
	
	protected void messages() {
		startActivity(new Intent(this, MsgThreadsActivity.class));
	}
	
	private void more() {
		callslog();
	}
	protected void callVoiceMail() {
	}
	
	private void loadContacts() {
		// Runs on a minimum-priority background thread. Contacts are counted in a first pass, the
		// array is sized to call log entries plus counted contacts, and it is null when that sum
		// is 0. Example: 3 log entries and 5 contacts of which 2 pass gives 5 slots, log entries
		// at 0 to 2 and contacts at 3 and 4.
		Thread thread = new Thread() {
			@Override
			public void run() {
				ContactsRepository repo = VippieApplication.getContactsRepository();
				Contact[] contacts = repo.fetch();
				CallsLogEntry[] callLogEntries = VippieApplication.getCallLog().getNumbers();
				// Filter out non-regular contacts
				int numberOfContacts = 0;
				if (contacts != null) {
					for (Contact contact : contacts) {
						if (ContactNumbers.getNumbersCount(contact, 1) > 0) {
							numberOfContacts++;
						}
					}
				}
				ContactEntry[] entries = ((callLogEntries != null ? callLogEntries.length : 0) + numberOfContacts) > 0 ? new ContactEntry[(callLogEntries != null ? callLogEntries.length : 0) + numberOfContacts] : null;
				int entryIndex = 0;
				if (callLogEntries != null) {
					for (CallsLogEntry callLogEntry : callLogEntries) {
						Contact contact = repo.fetch(callLogEntry.getNumber(), false);
						// The tag is what isAvatarSupported and isPresenceSupported read to tell
						// call log rows from plain contacts.
						contact.setTag(callLogEntry);
						entries[entryIndex++] = RegularContactEntry.create(contact, mRegularContactEntryHandler);
					}
				}
				if (contacts != null) {
					for (Contact contact : contacts) {
						// Same filter as the counting pass, so entryIndex never exceeds the array
						// size computed above.
						if (ContactNumbers.getNumbersCount(contact, 1) > 0) {
							entries[entryIndex++] = RegularContactEntry.create(contact, mRegularContactEntryHandler);
						}
					}
				}
				
				// The result, possibly null, is handed to the main-thread handler as
				// MSG_SET_CONTACTS.
				Message msg = mHandler.obtainMessage(MSG_SET_CONTACTS, entries);
				mHandler.sendMessage(msg);
				
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();	
	}
	private void contactAdd(String number){
		// Opens the system contact insert screen with the number prefilled through the "phone"
		// extra.
		Intent intent = new Intent("android.intent.action.INSERT");
		intent.setType("vnd.android.cursor.dir/contact");
		intent.putExtra("phone", number);
	    startActivity(intent);
	}
	private void contactEdit(Contact contact){
		// Same target and extra as contactDetails; the ACTION_EDIT action is the only difference.
		Intent intent = new Intent(this, ContactInfoActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		startActivity(intent);
	}
	private void contactDetails(Contact contact){
		Intent intent = new Intent(this, ContactInfoActivity.class);
        intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
        startActivity(intent);
	}
	
	private void showVoiceMessagesDialog(int newCount) {
		// Any earlier voicemail dialog is cancelled first, so at most one is held in mAlertDialog.
		if (mAlertDialog != null) {
			mAlertDialog.cancel();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.new_messages_title);
		builder.setMessage(String.format(getString(R.string.new_messages_voice_msg), newCount));
		builder.setPositiveButton(R.string.new_messages_voice_btn, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int id) {  
				Context targetContext = DialerActivity.this.getApplicationContext();
				Intent targetIntent = new Intent(targetContext, MainVoicemailActivity.class);
				startActivity(targetIntent);
				mAlertDialog = null;
			}  
		});  
		// Cancel tells the MWI manager to cancel when one is available; with no manager the dialog
		// simply closes.
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int id) {  
				ISipMwiManager mwiManager = VippieApplication.getSipManager().getMwiManager();
				if (mwiManager != null) {
					mwiManager.setCancel(true);
				}
			}  
		});
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}
	
	private void showAddContactActivity() {
		Intent addIntent = VippieApplication.getContactsRepository().requestAddNew();
	    // Request code 0 is passed for the add-contact result.
	    startActivityForResult(addIntent, 0);
	}
	
	private class DialpadListener implements Dialpad.DialpadListener {
		@Override
		public void onNumberChanged(String number, int action) {
			// Non-empty numbers show the add and clear icons, an empty number hides them, through
			// mHandler.
			if(number.length()>0)
				mHandler.sendEmptyMessage(MSG_SHOW_NUMBER_ACTIONS);
			else
				mHandler.sendEmptyMessage(MSG_HIDE_NUMBER_ACTIONS);				
		}
		
		@Override
		public void onVoiceMail() {
			callVoiceMail();
		}
		@Override
		public void onKeyPressed(int buttonId) {	
			// Only the dialpad's call button places a call; other button IDs are ignored here.
			if (buttonId == R.id.dialpad_btn_dialer_call) {
				callFromDialpad();
			}
		}
		@Override
		public void onHideDialpad() {
		}
		@Override
		public void onRateResult(ICheckRateHandler.RateInfo pRateInfo) {
			// The rate text combines the app name, the currency-prefixed rate and the rate suffix,
			// and goes through handleMsg so the searching state stays up long enough.
			if (buddyDialog != null) {
				final String rateText = String.format(getString(R.string.dialer_msg_number_non_vippie), getString(R.string.app_name), VersionManager.CURRENCY + pRateInfo.mRate, getResources().getString(R.string.dialpad_rate_suffix));
				String dialogText = String.format(rateText);
				// rate text for the dialog
				Message msg = new Message();
				msg.what= BuddyDialog.MSG_NON_VIPPIE_USER;
				msg.obj = dialogText;
				handleMsg(msg);
			}
			
		}
		@Override
		public void isVippieNumber(boolean result) {
			// Acts only on a positive result while the dialog is showing.
			if (result && buddyDialog != null && buddyDialog.isShowing()) {				
				Message msg = new Message();
				msg.what= BuddyDialog.MSG_VIPPIE_USER;
				handleMsg(msg);
			}
		}
		// keeps the "searching" state on screen for at least 2.5 s
		private void handleMsg(Message msg){
			// Messages are dropped when the dialog is not showing. The delay is 2500 ms minus the
			// time since the searching state appeared, floored at 0: 900 ms elapsed gives 1600 ms,
			// and 3000 ms elapsed gives 0.
			if (buddyDialog != null && buddyDialog.isShowing()) {	
				long delayMessage = 2500 - (System.currentTimeMillis() - showSearchMessageTime) > 0 ? 2500 - (System.currentTimeMillis() - showSearchMessageTime) : 0;
				buddyDialog.getHandler().sendMessageDelayed(msg, delayMessage);
			}
		}
	}
	
	private void startRechargeActivity() {
		// Started from the application context, reached by tapping the balance button.
		Intent rechargeIntent = new Intent(getApplicationContext(), RechargeActivity.class);
		startActivity(rechargeIntent);
	}
	
}
