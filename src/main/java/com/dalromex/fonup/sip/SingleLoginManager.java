/*
 * Keeps one running instance per account. After a registration changes to success, it sends a SIP
 * INFO carrying this device's instance id to the account's own URI. When an INFO from another
 * instance arrives, it schedules app exit after LOGOUT_TIMEOUT ms. The pending exit is a message
 * on mHandler, so that message doubles as the "logout scheduled" flag, and close or
 * logoutImmediately can remove it. open must be called before any registration result or close,
 * since both paths use mSipManager.
 */
package com.dalromex.fonup.sip;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.registration.DeviceId;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class SingleLoginManager implements IOnSipInfoListener,ISipManager.SipManagerListener {
	private static final String appInstanceID = DeviceId.getDeviceId();
	public static final String LOGOUT_REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><app_instance_id>%s</app_instance_id></info>";
	public static int LOGOUT_TIMEOUT = 5000;
	public static int MSG_LOGOUT_ID = 1;
	private SipManager mSipManager;
	private Context mContext;
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs this manager. Each message notifies listeners and then calls
	 * VippieApplication.exitApp().
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		  notifyExitNow();
			VippieApplication.exitApp();
		}
	};
	
	/**
	 * Copy-on-write, so listeners can add or remove themselves during a notification loop.
	 */
	private CopyOnWriteArrayList<ISingleLoginListener> mListeners = new CopyOnWriteArrayList<ISingleLoginListener>();
	
	public SingleLoginManager(Context context){
		mContext = context;
	}
	
	public void sendLogoutRequest(){
		String logoutMsg = String.format(LOGOUT_REQUEST, new Object[]{appInstanceID});
		
		Settings settings = VippieApplication.getSettings();
		SipUri myInstances = new SipUri(settings.getUserName(), settings.getSipServer(),  settings.getDisplayName(), "");
		mSipManager.getMassagesManager().sendInfo(logoutMsg, "info/typing+xml", null, myInstances);
	}
	
	public boolean scheduleLogout(String content){
		boolean logoutScheduled = false;
		// Uses substring matching: any content with the tag that does not contain this instance's
		// id triggers the delayed exit.
		if(content.contains("<app_instance_id>")){
			//ignore exit is message from this instance
			if(!content.contains(appInstanceID)){
				//schedule exit.
				logoutScheduled = true;
				Message msg = mHandler.obtainMessage(MSG_LOGOUT_ID);
				// A second matching INFO while one is pending queues another message; the first
				// one to fire runs the exit path.
				mHandler.sendMessageDelayed(msg,LOGOUT_TIMEOUT);
				notifyLogoutScheduled();
			}
		}
		return logoutScheduled;
	}
	
	public void logoutImmediately(){

		// remove any pending logouts and send an immediate one.
		removePendingLogouts();
		Message msg = mHandler.obtainMessage(MSG_LOGOUT_ID);
		mHandler.sendMessage(msg);
	}
	
	private void removePendingLogouts(){
		
		//remove any pending logouts.
		if(mHandler.hasMessages(MSG_LOGOUT_ID)){
			mHandler.removeMessages(MSG_LOGOUT_ID);
		}
		
	}

	private boolean isLogoutScheduled(){
		return mHandler.hasMessages(MSG_LOGOUT_ID);
	}
	
	@Override
	public void onOpen(ISipManager sipManger) {
		//do not care
	}

	@Override
	public void onReady(ISipManager sipManger) {
		//do not care
	}

	@Override
	public void onClose(ISipManager sipManger) {
		//do not care
	}

	@Override
	public void onSipInfo(String displayname, String content) {
		scheduleLogout(content);
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManger) {
		//no care
	}

	public void onRegistrationResult(ISipManager sipManger, int status,int lastStatus, String regStateInfo) {
		//act only when the registration status changes
		if (lastStatus != status) {
			switch (status) {
			case 200:
				if (!isLogoutScheduled()) {
					sendLogoutRequest();
				}
				break;
			default:
			}
		}
	}

	public void open(SipManager sipManager) {
		mSipManager = sipManager;
		mSipManager.getMassagesManager().addInfoListener(this);
	}

	public void close() {
		removePendingLogouts();
		mSipManager.getMassagesManager().removeInfoListener(this);		
	}

	public void addListener(ISingleLoginListener listener){
		mListeners.add(listener);
	}
	
	public void removeListener(ISingleLoginListener listener){
		mListeners.remove(listener);
	}
	
	public void notifyLogoutScheduled(){
		Log.e("Listeners size is "+mListeners.size());
		if(mListeners.isEmpty())
		{
			// With no listener registered, the user is told through a Toast instead.
			Toast toast = Toast.makeText(mContext, R.string.logout_msg, Toast.LENGTH_LONG);
			toast.show();
		}
		
		for(ISingleLoginListener listener: mListeners){
			listener.onLogoutScheduled();
		}
	}
	
	public void notifyExitNow(){
    for(ISingleLoginListener listener: mListeners){
      listener.onExitNow();
    }
	}
}
