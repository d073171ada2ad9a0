/*
 * Plays call-related sounds and vibration, and forwards mute, speaker and Bluetooth control to the
 * SIP service. Ringing and knocking each run in a MediaPlayerRingtoneThread, which loops a
 * ringtone and buzzes in a fixed pattern until stopPlaying clears its flag. The thread fields make
 * repeated start calls do nothing, and the stop calls drop those references at once. Dialing tone
 * and on-hold music share the single mMediaPlayer field, so whichever starts first owns it and
 * either stop method releases it. Notifications vibrate once and play a one-shot Ringtone.
 */
package com.dalromex.fonup.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.service.ISipService;
import com.jalvatra.sip.AbstractSipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

public class SipAudioManager extends AbstractSipAudioManager{

  protected MediaPlayer mMediaPlayer;

  protected Context mContext;
  protected AudioManager mAudioManager;
  protected Vibrator mVibrator;
  
  protected MediaPlayerRingtoneThread mRingingThread;
  protected MediaPlayerRingtoneThread mKnockingThread;
  
  SipAudioManager(Context context) {
    mContext = context;
    mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    mVibrator = (Vibrator) mContext.getSystemService(mContext.VIBRATOR_SERVICE);
  }

  @Override
  public void incVolume() {
    // Adjusts the voice-call stream and shows the system volume UI.
    mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
  }

  @Override
  public void decVolume() {
    mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
  }

  private Uri getVippieRingtoneUri() {
    return getRawResource(R.raw.incoming_call);
  }
  
  private Uri getVippieSmsRingtoneUri() {
    return getRawResource(R.raw.incoming_sms);
  }
  
  @Override
  public void startRinging(ISipCall call) {
    if (mRingingThread == null) {
      Log.d("SipAudioManager: is default vippie ringtone enabled?: " + VippieApplication.getSettings().isVippieRingtoneOn());
      Uri ringtoneUri;
      // When this setting is on, the app's bundled incoming-call sound wins over the user-chosen
      // ringtone URI.
      if(VippieApplication.getSettings().isVippieRingtoneOn()) {
        ringtoneUri = getVippieRingtoneUri();
      } else {
        ringtoneUri = VippieApplication.getSettings().getRingtoneUri();
      }
      
      // Only one ringing thread exists at a time; startRinging does nothing while one is set.
      mRingingThread = new MediaPlayerRingtoneThread(ringtoneUri, true);
      mRingingThread.start();
    }
  }

  @Override
  public void stopRinging(ISipCall call) {
    if (mRingingThread != null) {
      mRingingThread.stopPlaying();
      // The reference is dropped at once, but the thread runs until its next 100 ms check and then
      // releases its own player.
      mRingingThread = null;
    }
  }
  
  @Override
  public synchronized void startKnocking(ISipCall call) {
    if(mKnockingThread == null) {
      // With a null URI, startMediaPlayer never creates a player, so knocking is vibration only.
      mKnockingThread = new MediaPlayerRingtoneThread(null, true);
      mKnockingThread.start();
    }
  }

  @Override
  public synchronized void stopKnocking(ISipCall call) {
    if (mKnockingThread != null) {
      mKnockingThread.stopPlaying();
      mKnockingThread = null;
    }
  }
  
  @Override
  public synchronized void startDialing(ISipCall call) {
    Log.d("SipAudioManager - Start dialing");
    // Skipped while on-hold music holds mMediaPlayer, since both use the same field.
    if (mMediaPlayer == null) {
      mMediaPlayer = new MediaPlayer();
      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
      try {
        mMediaPlayer.setDataSource(mContext, getRawResource(R.raw.dialing));
        mMediaPlayer.prepare();
        mMediaPlayer.setVolume(0.8f, 0.8f);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
      } catch (Exception e) {
        Log.e(e);
        mMediaPlayer.release();
        mMediaPlayer = null;
      }
    }
  }


  private Uri getRawResource(int resource) {
    // Builds an android.resource URI from the package name and resource id, which MediaPlayer and
    // RingtoneManager can open.
    final String resPath = String.format("android.resource://%s/%d", mContext.getPackageName(), resource);
    final Uri resourceUri = Uri.parse(resPath);
    return resourceUri;
  }
  
  @Override
  public synchronized void stopDialing(ISipCall call) {
    Log.d("SipAudioManager - Stop dialing");
    if (mMediaPlayer != null) {
      try {
        // stop() may throw in some player states; release() still runs afterwards.
        mMediaPlayer.stop();
      } catch (Exception e) {
      }
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
  }

  @Override
  public void startPlayOnHoldMusic(ISipCall call){
    
    if(mMediaPlayer == null){
      mMediaPlayer = new MediaPlayer();
      mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
      try {
        mMediaPlayer.setDataSource(mContext, getRawResource(R.raw.onhold));
        mMediaPlayer.prepare();
        mMediaPlayer.setVolume(0.8f, 0.8f);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
      } catch (Exception e) {
        Log.e("Smth is wrong with start play music on hold", e);
        mMediaPlayer.release();
        mMediaPlayer = null;
      }
    }
    
  }
  
  @Override
  public void stopPlayOnHoldMusic(ISipCall call){
    
    if(mMediaPlayer != null){
      try {
        mMediaPlayer.stop();
      } catch (Exception e) {
        Log.e("Smth is wrong with stop play music on hold", e);
      }
      mMediaPlayer.release();
      mMediaPlayer = null;
    }
    
  }
  
  @Override
  public void playNotification() {
    // The vibration comes first and does not depend on whether any sound plays.
    knockOneTime(mContext);
    
    Ringtone ringtone = null;
    
    Log.d("SipAudioManager: is default vippie sms ringtone enabled?: " + VippieApplication.getSettings().isVippieSmsRingtoneOn());
    Uri uri = null;
    
    if(VippieApplication.getSettings().isVippieSmsRingtoneOn())
    {
      uri = getVippieSmsRingtoneUri();
    }
    else
    {
      uri = VippieApplication.getSettings().getSmsRingtoneUri();
    }
    
    // A URI that RingtoneManager cannot resolve falls back to the default notification sound; a
    // null URI plays nothing.
    if (uri != null) {
      ringtone = RingtoneManager.getRingtone(mContext, uri);
      if (ringtone == null)
      {
        ringtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      }
    }
    
    if (ringtone != null) 
    {
      ringtone.play();
    }
    
  }
  
  public static void knockOneTime(Context context) {
    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator != null && isKnockingAllowed(context)) {
      // Vibrates for 200 ms, and is skipped in silent ringer mode.
      vibrator.vibrate(200);
    }
  }

  public static boolean isKnockingAllowed(Context context) {
    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    return am.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
  }
  
  //
  // Helper functions playing ringtones
  //
  
  private void playWithMediaPlayer(int resId, final int streamType) {
    Uri uri = getRawResource(resId);
    playWithMediaPlayer(uri, streamType);
  }

  
  private MediaPlayer playWithMediaPlayer(Uri uri, final int streamType) {
    return playWithMediaPlayer(uri, streamType, false);
  }
  
  /**
   * Prepares synchronously and starts on the calling thread; a completion listener releases the
   * player when non-looping playback ends. On failure the player is released but the same instance
   * is still returned, or null if the constructor threw.
   */
  private MediaPlayer playWithMediaPlayer(Uri uri, final int streamType, final boolean looping) {
    
    MediaPlayer mediaPlayer = null;
    
    try {
      mediaPlayer = new MediaPlayer();

      Log.d("SipAudioManager playing with media player: " + uri);
      mediaPlayer.setDataSource(mContext, uri);
      mediaPlayer.setAudioStreamType(streamType);
      mediaPlayer.setLooping(looping);
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          Log.d("SipAudioManager releasing media player on completion");
          releaseMediaPlayer(mp);
        }
      });
      mediaPlayer.prepare();
      mediaPlayer.start();

    } catch (Exception ex) {
      Log.w("SipAudioManager error starting media player");
      releaseMediaPlayer(mediaPlayer);
    }
    
    return mediaPlayer;
  }
  
  /**
   * stop and release each catch their own exception, so a failing stop still lets release run.
   */
  private void releaseMediaPlayer(MediaPlayer mp) {
    if(mp != null) {
      try {
        mp.stop();
      } catch(Exception e) {
        Log.w("SipAudioManager error stoping media player: " + e);
      }
      try {
        mp.release();
      } catch(Exception e) {
        Log.w("SipAudioManager error releasing media player: " + e);
      }
    }
  }

  @Override
  public void setMicrophoneMute(int callId, boolean mute) {
    try {
      getService().setMute(callId, mute);
    } catch (Exception e) {
      Log.e(e);
    }
  }

  @Override
  public boolean isMicrophoneMuted(int callId) {
    boolean result = false;
    try {
      // Service failures are swallowed and reported as not muted.
      result = getService().isMuted(callId);
    } catch (Exception e) {
    }
    return result;
  }

  @Override
  public void setSpeakerEnable(boolean enable) {
    try {
      getService().setSpeakerEnable(enable);
    } catch (Exception e) {
      Log.e(e);
    }
  }

  @Override
  public boolean isSpeakerEnable() {
    boolean result = false;
    try {
      // Service failures read as speaker off.
      result = getService().isSpeakerEnabled();
    } catch (Exception e) {
    }
    return result;
  }

  @Override
  public void setBluetoothEnable(boolean enable) {
    try {
      getService().setBluetoothEnable(enable);
    } catch (Exception e) {
      Log.e(e);
    }
  }
  
  @Override
  public void open(ISipManager sipManager) {
    super.open(sipManager);
  }

  @Override
  public void close() {
    super.close();
  }

  /**
   * Looked up on every call through SipManager's static accessor.
   */
  private ISipService getService() {
    return SipManager.getService();
  }
  
  private class MediaPlayerRingtoneThread extends Thread {

    /**
     * Volatile because stopPlaying writes it from another thread while run polls it.
     */
    private volatile boolean mPlaying = false;
    private Uri mRingtoneUri = null;
    private boolean mVibration = false;
    private MediaPlayer mMediaPlayer = null;
    
    public  MediaPlayerRingtoneThread(Uri ringtoneUri, boolean vibration) {
      mRingtoneUri = ringtoneUri;
      mVibration = vibration;
    }

    public synchronized void stopPlaying() {
      mPlaying = false;
    }

    @Override
    public synchronized void start() {
      // Set before the thread starts, so run sees true on its first check.
      mPlaying = true;
      super.start();
    }

    @Override
    public void run() {

      if (mPlaying) {
        // Remembered so the loop reacts only when the ringer mode changes.
        int currentRingerMode = mAudioManager.getRingerMode();
        
        startMediaPlayer();
        
        while (mPlaying) {
          try {
            // Counts 100 ms ticks starting from -1. Vibrations fire at ticks 0 and 6, about 600 ms
            // apart, and tick 18 resets the count to -1, so the pattern repeats about every 1.9 s.
            int time = -1;

            while (mPlaying) {
              int audoManagerMode = mAudioManager.getRingerMode();
              try {
                Thread.sleep(100);
                // Ticks advance only while the ringer is not silent, so the pattern pauses in
                // silent mode.
                if (mVibration && audoManagerMode != AudioManager.RINGER_MODE_SILENT) {
                  time++;
                  if (time == 0) {
                    mVibrator.vibrate(300);
                  } else if (time == 6) {
                    mVibrator.vibrate(300);
                  } else if (time == 18) {
                    time = -1;
                  }
                }
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              
              if(currentRingerMode != audoManagerMode) {
                //start playing on Normal
                if(audoManagerMode == AudioManager.RINGER_MODE_NORMAL) {
                  startMediaPlayer();
                }
                currentRingerMode = audoManagerMode;
              }
              
            }
          } catch (IllegalStateException e) {
            Log.e(e);
          }
        }
        // Reached once stopPlaying clears the flag; the looping player is released on this thread.
        stopMediaPlayer();
      }

    }
    
    private void startMediaPlayer() {
      if(mRingtoneUri != null) {
        if (mMediaPlayer == null) {
          int streamType = AudioManager.STREAM_RING;
          // With Bluetooth enabled, the ringtone goes to the voice-call stream instead of the ring
          // stream.
          if (VippieApplication.getSettings().isBluetoothEnable()) {
            streamType = AudioManager.STREAM_VOICE_CALL;
          }
          mMediaPlayer = playWithMediaPlayer(mRingtoneUri, streamType, true);
        }
      }
    }
    
    private void stopMediaPlayer() {
      if(mMediaPlayer != null) {
        mMediaPlayer.release();
        mMediaPlayer = null;
      }
    }
    
  }
}
