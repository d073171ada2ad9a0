/*
 * Reads app settings from the default SharedPreferences, and each getter pairs one key with its
 * default, many of them from VersionManager. Three private helpers do the typed reads. Strings and
 * booleans come straight from the store. Numbers go through getInt, which parses a stored string,
 * and URIs go through getUri, which maps an empty value to null. Only getEditor leads to writes,
 * by handing out a SettingsEditor over the same preferences.
 */
package com.dalromex.fonup.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.settings.Settings;

import java.io.File;
import java.util.Arrays;

/**
 * Settings kept in the default shared preferences, under the keys SettingsActivity edits.
 * Numbers chosen in SettingsActivity are stored as strings.
 */
public class AndroidSettings extends Settings {

	/**
	 * Shared with every SettingsEditor this object hands out, so committed edits show up in later
	 * reads.
	 */
	private final SharedPreferences mPreferences;

	public AndroidSettings(Context context) {
		// Values are read on every call, so changes committed elsewhere apply without rebuilding
		// this object.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Each call makes a new SettingsEditor with its own pending changes; nothing is written until
	 * that editor's commit.
	 */
	public SettingsEditor getEditor() {
		return new SettingsEditor(mPreferences);
	}

	private String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	private boolean getBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	/**
	 * The default is turned into a string so that a missing key parses back to it. A stored value
	 * that is not an integer, such as "abc", also gives the default instead of throwing.
	 */
	private int getInt(String key, int defValue) {
		try {
			return Integer.parseInt(mPreferences.getString(key, String.valueOf(defValue)));
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/**
	 * A missing key reads as the empty string, which, like an empty stored value, yields null
	 * rather than a parsed URI.
	 */
	private Uri getUri(String key) {
		String uri = getString(key, "");
		return uri.length() == 0 ? null : Uri.parse(uri);
	}

	@Override
	public String getUserName() {
		return getString("settings_key_user_name", VersionManager.SIP_USERNAME);
	}

	public String getPassword() {
		return getString("settings_key_password", VersionManager.SIP_PASSWORD);
	}

	@Override
	public String getDisplayName() {
		return getString("settings_key_display_name", "");
	}

	@Override
	public String getSipServer() {
		return getString("settings_key_sip_server", VersionManager.SIP_SERVER);
	}

	public int getSipPort() {
		return getInt("settings_key_sip_port", VersionManager.SIP_PORT);
	}

	@Override
	public boolean isForcingRegServerEnabled() {
		return getBoolean("settings_key_force_reg_server", false);
	}

	@Override
	public boolean isForceCallServerEnabled() {
		return getBoolean("settings_key_force_call_server", false);
	}

	@Override
	public int getStunMode() {
		// Parsed through getInt, so an unparseable stored mode gives VersionManager.STUN_MODE.
		return getInt("settings_key_stun_mode", VersionManager.STUN_MODE);
	}

	public String getStunServer() {
		return getString("settings_key_stun_server", VersionManager.STUN_SERVER);
	}

	@Override
	public String getRegistrationNumber() {
		return getString("settings_key_registration_username", "");
	}

	@Override
	public boolean isRegistered() {
		return getBoolean("settings_key_registered", false);
	}

	public boolean wasIntroShown() {
		return getBoolean("was_intro", false);
	}

	@Override
	public String getCoutryCode() {
		return getString("settings_key_country_code", "");
	}

	/**
	 * Same stored value as getCoutryCode, under another name.
	 */
	public String getMSISDNPrefix() {
		return getCoutryCode();
	}

	/**
	 * @return true for a subscription account: balance, payments, numbers and promo codes are hidden
	 */
	public boolean getBalanceType() {
		return getBoolean("hide_balance", false);
	}

	@Override
	public String getMyProfileAlc() {
		return getString("settings_key_my_profile_alc", "");
	}

	@Override
	public boolean isButtonsVibrationEnabled() {
		return getBoolean("settings_key_buttons_vibration", true);
	}

	@Override
	public boolean isDialpadButtonsToneEnabled() {
		return getBoolean("settings_key_dialpad_tones", true);
	}

	/**
	 * @return 1 for Message/CPIM, 0 for text/plain
	 */
	public int getMessageType() {
		return getInt("settings_key_message_type", 0);
	}

	public boolean isVippieRingtoneOn() {
		return getBoolean("settings_key_app_ringtone", true);
	}

	public Uri getRingtoneUri() {
		return getUri("settings_key_ringtone");
	}

	public boolean isVippieSmsRingtoneOn() {
		return getBoolean("settings_key_app_sms_ringtone", true);
	}

	public Uri getSmsRingtoneUri() {
		return getUri("settings_key_sms_ringtone");
	}

	public boolean isBluetoothEnable() {
		return getBoolean("settings_key_bluetooth", false);
	}

	public boolean useNativeCallLog() {
		return getBoolean("settings_key_native_call_log", false);
	}

	/**
	 * @return 2 for the front camera, 1 for the back one
	 */
	public int getVideoCamera() {
		return getInt("settings_key_video_camera", 2);
	}

	@Override
	public VideoSize getVideoSize() {
		// The value has the form "WIDTHxHEIGHT"; the default "640x480" splits into 640 and 480.
		String[] size = getString("settings_key_video_size", "640x480").split("x");
		return new VideoSize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
	}

	@Override
	public int getVideoFPS() {
		return getInt("settings_key_video_fps", 15);
	}

	public int getVideoBPS() {
		return getInt("settings_key_video_bps", 256);
	}

	@Override
	public boolean isVideoTabletFixEnabled() {
		return getBoolean("settings_key_video_tablet_fix", false);
	}

	@Override
	public boolean isPreviewHorizontalFixEnabled() {
		return getBoolean("settings_key_preview_horizontal_fix", false);
	}

	/**
	 * @return 0 UDP, 1 TCP, 2 TLS
	 */
	public int getTransport() {
		// The default is the position of VersionManager.SIP_TRANSPORT_MODE in the list, so "TCP"
		// gives 1; a mode outside the list gives -1.
		return getInt("settings_key_transport", Arrays.asList("UDP", "TCP", "TLS").indexOf(VersionManager.SIP_TRANSPORT_MODE));
	}

	public boolean isSipPresencePublishEnabled() {
		return getBoolean("settings_key_presence_publish", true);
	}

	public boolean isPushNotificationEnabled() {
		return getBoolean("settings_key_push_notification", false);
	}

	public int getEchoCancellationTail() {
		return getInt("settings_key_echo_tail", 200);
	}

	public String getOutboundProxy() {
		return getString("settings_key_outbound_proxy", "");
	}

	public boolean isIceEnabled() {
		return getBoolean("settings_key_ice", VersionManager.ENABLED_ICE);
	}

	public boolean isTurnEnabled() {
		return getBoolean("settings_key_turn", false);
	}

	public String getTurnServer() {
		return getString("settings_key_turn_server", "");
	}

	public String getTurnRealm() {
		return getString("settings_key_turn_realm", "");
	}

	public String getTurnUsername() {
		return getString("settings_key_turn_username", "");
	}

	public String getTurnPassword() {
		return getString("settings_key_turn_password", "");
	}

	/**
	 * @return 0 none, 1 SRTP optional, 2 SRTP mandatory, 3 ZRTP
	 */
	public int getSecurityTransport() {
		// Without a stored choice, media security starts as 1 (SRTP optional) when
		// VersionManager.USE_SRTP_FOR_MEDIA is set, else 0.
		return getInt("settings_key_security_transport", VersionManager.USE_SRTP_FOR_MEDIA ? 1 : 0);
	}

	/**
	 * Only builds the path inside the app's private files directory; the file is neither created
	 * nor checked here.
	 */
	public File getZrtpConfigFile(Context context) {
		return new File(context.getFilesDir(), "zrtp.zid");
	}

	/**
	 * The tunnel endpoints default to VersionManager values, and the ports go through getInt like
	 * the other numbers.
	 */
	public String getTunnelLocalIp() {
		return getString("settings_key_tunnel_local_ip", VersionManager.SIP_TUNNEL_LOCAL_IP);
	}

	public int getTunnelLocalPort() {
		return getInt("settings_key_tunnel_local_port", VersionManager.SIP_TUNNEL_PORT);
	}

	public String getTunnelRemoteIp() {
		return getString("settings_key_tunnel_remote_ip", VersionManager.SIP_TUNNEL_REMOTE_IP);
	}

	public int getTunnelRemotePort() {
		return getInt("settings_key_tunnel_remote_port", VersionManager.SIP_TUNNEL_REMOTE_PORT);
	}
}
