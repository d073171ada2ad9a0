/*
 * Defines the fixed table of audio and video codecs offered to the SIP engine, and applies the
 * user's settings to it. initCodecs first sets each codec's enabled flag from the settings and
 * then runs the base initialization. setUpdateCodec sends a codec's name, priority and type to the
 * SIP service. The settings key for each codec is built from its name by getKey.
 */
package com.dalromex.fonup.sip;

import android.content.Context;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.service.ISipService;
import com.dalromex.fonup.settings.SettingsEditor;
import com.jalvatra.sip.AbstractSipCodecsManager;
import com.jalvatra.sip.ISipCodecsManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

public class SipCodecsManager extends AbstractSipCodecsManager {
	
	private static final String SETTINGS_KEY_PREFIX = "settings_key_";

	private static final String G729 = "G729";
    private static final String G722 = "G722/16000";
	private static final String PCMU = "PCMU/8000";
	private static final String PCMA = "PCMA/8000";
    private static final String SILK_8 = "SILK/8000";
    private static final String SILK_12 = "SILK/12000";
    private static final String SILK_16 = "SILK/16000";
    private static final String SILK_24 = "SILK/24000";
	private static final String GSM = "GSM/8000";
	private static final String AMR_NB = "AMR/8000/1";
    private static final String AMR_WB = "AMR-WB/16000/1";
    private static final String SPEEX_16 = "speex/16000";
    private static final String SPEEX_8 = "speex/8000";
    private static final String ILBC = "ILBC/8000";
    private static final String OPUS = "opus/48000";
    private static final String ISAC = "ISAC/16000";
    private static final String VP8_90000 = "VP8/121";
    private static final String H264_1 = "H264/116";
    private static final String H264_2 = "H264/117";

	private static final String KEY_H263_1998_90000 = "H263-1998/115";
	private static final String KEY_H263_90000 = "H263/34";

	// Type argument: 0 for audio codecs, 1 for video codecs
	private static final ISipCodecsManager.Codec sCodecs[] = new ISipCodecsManager.Codec[] {
	    new ISipCodecsManager.Codec(G729, 0, 0, true),
	    new ISipCodecsManager.Codec(G722, 0, 0, false),
		new ISipCodecsManager.Codec(PCMU, 0, 0, true),
		new ISipCodecsManager.Codec(PCMA, 1, 0, true),
		new ISipCodecsManager.Codec(SILK_8, 0, 0, true),
        new ISipCodecsManager.Codec(SILK_12, 0, 0, true),
        new ISipCodecsManager.Codec(SILK_16, 0, 0, true),
        new ISipCodecsManager.Codec(SILK_24, 0, 0, true),
		new ISipCodecsManager.Codec(GSM, 0, 0, false),
		new ISipCodecsManager.Codec(AMR_NB, 2, 0, true),
        new ISipCodecsManager.Codec(AMR_WB, 0, 0, true),
        new ISipCodecsManager.Codec(SPEEX_16, 0, 0, false),
        new ISipCodecsManager.Codec(SPEEX_8, 0, 0, false),
        new ISipCodecsManager.Codec(ILBC, 0, 0, false),
        new ISipCodecsManager.Codec(OPUS, 8, 0, true),
        new ISipCodecsManager.Codec(ISAC, 0, 0, true),
        new ISipCodecsManager.Codec(VP8_90000, 32, 1, true),
        new ISipCodecsManager.Codec(H264_1, 8, 1, true)
    };

	protected SipCodecsManager(Context context) {
		super();
	}
	
	public void open(ISipManager sipManager) {
		super.open(sipManager);
	}
	
	public void close() {
		super.close();
	}
	
	/**
	 * Returns the shared static array itself. Enabled flags set by initCodecs are therefore seen
	 * by every holder of this array, and by every instance of this class.
	 */
	@Override
    public ISipCodecsManager.Codec[] getCodecs() {
		return sCodecs;
	}
	
	
	/**
	 * The enabled flags are set from the settings before the base initialization runs. Video
	 * codecs are included, since true is passed.
	 */
	@Override
	public void initCodecs() {
		setCodecsConfigurationFormSettings(true);
		super.initCodecs();
	}
	
	/**
	 * Any failure reaching the service is logged and swallowed, so the caller is never told that
	 * an update was not applied.
	 */
	@Override
	public void setUpdateCodec(ISipCodecsManager.Codec codec) {
		try {
			Log.i(codec.getName() + " - priority: " + codec.getPriority() + " - type: " + codec.getType());
			getService().setCodecPriority(codec.getName(), codec.getPriority(), codec.getType());
		} catch(Exception e) {
			Log.e(e);
		}
	}
	
	
	/**
	 * A codec is enabled unless its setting is "false". Video codecs are read only when updateVideo
	 * is true and disabled otherwise.
	 */
	private void setCodecsConfigurationFormSettings(boolean updateVideo) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		for(ISipCodecsManager.Codec codec: sCodecs) {
		    // A video codec keeps false when updateVideo is false, so it is disabled rather than
		    // left as it was.
		    boolean isEnable = false;
		    if (codec.isVideo()) {
		        if (updateVideo) {
		            isEnable = !editor.get(this.getKey(codec)).getValue().equals("false");
		        }
		    }
		    else {
		        isEnable = !editor.get(this.getKey(codec)).getValue().equals("false");
		    }
			codec.setEnable(isEnable);
		}
	}
	
	
	private ISipService getService() {
		return SipManager.getService();
	}
	
	/**
	 * Prefixes the codec name and replaces every "/" and "-" with "_". For example,
	 * "AMR-WB/16000/1" gives "settings_key_AMR_WB_16000_1", and "G722/16000" gives
	 * "settings_key_G722_16000".
	 */
	public String getKey(ISipCodecsManager.Codec codec) {
		return (SETTINGS_KEY_PREFIX + codec.getName()).replace("/", "_").replace("-", "_");
	}
}
