/*
 * A SIP call that ends itself if it is not accepted within 30 seconds. Constructing it starts a
 * Timer whose task calls end(). Accepting cancels that timer and then places the call through the
 * service's makeCallToParking, passing the stored Replaces header value. Both end and accept stop
 * the ringing and knocking sounds and cancel the timer, so the timeout and a user action can race
 * only until one of them runs.
 */
package com.dalromex.fonup.sip;

import com.dalromex.fonup.VippieApplication;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ParkingSipCall extends SipCall {

  private static final int ANSWER_TIMeOUT_VALUE = 30000;
  private String mReplacesHeader;
  private Timer mAnswerTimeoutTimer;

  public ParkingSipCall(SipUri uri, int type, String replacesheader) {
    super(uri, type, true);
    mReplacesHeader = replacesheader;
    // For type 0 the PJSIP state is forced to 2 before the timer starts; other types keep whatever
    // the superclass set.
    if(type == 0) {
      setPJSipState(2);
    }
    scheduleAnswerTimeoutTimer();
  }

  public ParkingSipCall(SipUri uri, int type, String replacesheader, boolean isVideoRequested) {
    super(uri, type, isVideoRequested);
    mReplacesHeader = replacesheader;
    if(type == 0) {
      setPJSipState(2);
    }
    scheduleAnswerTimeoutTimer();
  }
  
  private void scheduleAnswerTimeoutTimer() {
    mAnswerTimeoutTimer = new Timer();
    // Runs once after 30000 ms on the Timer's own thread and calls end() there.
    mAnswerTimeoutTimer.schedule(new AnswerTimoutTimerTask(), ANSWER_TIMeOUT_VALUE);
  }
  
  private void cancelAnswerTimeoutTimer() {
    if(mAnswerTimeoutTimer != null) {
      mAnswerTimeoutTimer.cancel();
      mAnswerTimeoutTimer = null;
    }
  }
    
  @Override
  public void end() throws ISipCall.SipCallException {
    super.end();
    Log.d("ParkingSipCall end");
    VippieApplication.getSipManager().getAudioManager().stopRinging(null);
    VippieApplication.getSipManager().getAudioManager().stopKnocking(null);
    cancelAnswerTimeoutTimer();
  }
  
  @Override
  public void accept(boolean video) throws ISipCall.SipCallException {
    // Cancelled first so the timeout task cannot end the call while it is being accepted.
    cancelAnswerTimeoutTimer();
    Log.d("ParkingSipCall accept");
    VippieApplication.getSipManager().getAudioManager().stopRinging(null);
    VippieApplication.getSipManager().getAudioManager().stopKnocking(null);
    int id;
    try {
      Log.d("ParkingSipCall: what is null ?: " + "getUri().getUriStringWithScheme(): " + getUri().getUriStringWithScheme() + " getService() " + getService());
      
      SipUri uri = getUri();
      
      // Keeps the host, display name and params, but replaces the user part with the fixed value
      // 9999.
      SipUri newUri = SipUri.create("9999", uri.getHost(), uri.getDisplayName(), uri.getParams());
      
      id = getService().makeCallToParking(newUri.getUriStringWithScheme(), video, mReplacesHeader);
      
      setId(id);
    } catch (Exception e) {
      throw new ISipCall.SipCallException(e);
    }
    // A negative id from the service is reported as a failure, after setId has already stored it.
    if (id < 0)
      throw new ISipCall.SipCallException("PJSipCall: id < 0");
  }

  @Override
  protected boolean canReplaceExistingCall() {
    return true;
  }
  
  /**
   * Helper timer task used to decline calls that are not answered on time. 
   *
   */
  private class AnswerTimoutTimerTask extends TimerTask {
    @Override
    public void run() {
      try {
        ParkingSipCall.this.end();
      } catch (ISipCall.SipCallException e) {
        Log.e(e);
      }
    }
  }

  @Override
  public String toString() {
    return String.format("ParkingCall uri:%s id: %d state: %d", this.getUri(), this.getId(), this.getState());
  }
}
