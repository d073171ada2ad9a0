/*
 * Holds the dialer's build configuration as static constants, plus helpers that read device and
 * package details. Many flags are derived from VERSION by comparing it with the reseller and
 * market codes. Several fields read string resources through the application context while the
 * class initialises. getCpuInfo parses the CPU description on its first call and caches the
 * result.
 */
package com.dalromex.fonup.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieApplication;
import com.jalvatra.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class VersionManager {

	/**
	 * Selects the build variant: 0 equals VERSION_MARKET and 1 equals VERSION_RESELLER. Every flag
	 * written as VERSION == … follows from this one value. With 0, HAS_LOGIN_PAGE,
	 * DEVELOPER_OPTIONS and DEMO are false, and SMS, RELEASE and USE_SRTP_FOR_MEDIA are true.
	 */
	public static final int VERSION = 0;

	public static final int VERSION_RESELLER = 1;
	public static final int VERSION_MARKET = 0;
	
	public static final String LICENSE_PROVIDER = "vshop";

	public static final String PLATFORM_NAME = "and";

	public static final boolean HAS_LOGIN_PAGE = VERSION == VERSION_RESELLER;
	public static final boolean REGISTRATION_VIA_LOGIN_PASS_ENABLED = false;
	public static final String LOGIN_CREDENTIAL_URL = "";

	public static final boolean DEVELOPER_OPTIONS = VERSION == VERSION_RESELLER;

	public static final boolean USE_AUTH_NAME = false;

	public static final boolean SHOW_DOMAIN_IN_NOTIFCATOR = VERSION == VERSION_MARKET;

	public static final boolean SMS = VERSION == VERSION_MARKET;
	public static final boolean PLANS_ENABLED = false;
	public static final boolean VIPPIE_SEARCH = false;
	public static final boolean VIPPIE_ACC_ENABLED = false;
	
	public static final boolean DIDS_ENABLED = true;
	public static final boolean DEMO = VERSION == VERSION_RESELLER;
	public static final boolean SHOW_FEEDBACK_MSG = true;

	public static final boolean CALL_THROUGH_ENABLE = false;

	public static final String CUSTOM_MENU_ITEM_TEXT = "";
	public static final String CUSTOM_MENU_ITEM_URL = "";
	public static final boolean HAS_CUSTOM_MENU_ITEM = false;

	public static final boolean GOOGLE_ANALYTICS_ENABLED = false;

	public static final int MAX_CALLS_COUNT = 4;
	public static final int SHOW_FEEDBACK_MSG_ON_DAY = 2;
	public static final int SHOW_FEEDBACK_MSG_ON_LAUNCH_NR = 5;
	public static final boolean DIALPAD_IN_ADD_TRANSFER_ENABLED = true;
	public static final boolean EVENT_SPLASH = true;
	/**
	 * Not final, unlike the flags around it, so code can change it at run time.
	 */
	public static boolean INTRO_ENABLED = false;

	public static final int PAYMENT_NONE = 0;
	public static final int PAYMENT_GOOGLE_PROVIDER = 1;
	public static final int PAYMENT_AMAZON_PROVIDER = 2;
	
	/**
	 * Chooses one of the PAYMENT_ codes above.
	 */
	public static final int PAYMENT_PROVIDER = PAYMENT_GOOGLE_PROVIDER;

	// SIP server settings
	public static final boolean ALWAYS_REGISTER = false;
	public static final int STUN_MODE = 1;
	public static final String STUN_SERVER = "";
	
	public static final boolean XMPP = false;
	public static final String FACEBOOK_APP_ID = "FACEBOOK_APP_ID_PLACEHOLDER";
	public static final String FACEBOOK_LINK_TO_APP = "http://www.example/app";
	public static final String FACEBOOK_LINK_TO_ICON = "";
	
	public static final boolean XMPP_CUSTOM_SERVER = VERSION == VERSION_MARKET;
	public static final String XMPP_SERVER = "jabber.org";
	public static final String XMPP_SERVICE = null;
	public static final int XMPP_PORT = 5222;
	public static final boolean XMPP_USE_SIP_LOGIN = false;
	
	/**
	 * Read from string resources through the application context during class initialisation.
	 */
	public static final String VIPPIE_IM_LABEL = VippieApplication.getContext().getString(R.string.app_name);
	public static final boolean GEOLOCATION = true;
	public static final boolean EMOT_ICONS = true;
	public static final boolean VIDEO = true;
	/**
	 * Follows DEMO, so it is false for the market value of VERSION.
	 */
	public static final boolean FULL_PRESENCE_LOGS_ENABLED = DEMO;
	public static final String PUSH_C2DM_GOOGLE_ACCOUNT = "C2DM_SENDER_ID_PLACEHOLDER";
	public static final boolean SIPLINK = false;
	public static final boolean SEND_X_VIPPIE_HEADERS = true;
	public static final int RECHARGE_DISPLAY_OFF = 0;
	public static final int RECHARGE_DISPLAY_ON_DIALER = 1;
	public static final int RECHARGE_DISPLAY_ON_MENU = 2;
	/**
	 * Chooses one of the RECHARGE_DISPLAY_ codes; the OFF code is selected.
	 */
	public static final int RECHARGE_DISPLAY = RECHARGE_DISPLAY_OFF;
	public static final String RECHARGE_BUTTON_TEXT = "Recharge";
	public static final String RECHARGE_URL = "";
	
	///////Application specific informations
	public static final String ONLINE_SHOP_URL = "http://panel.example/shop/";
	public static final String CHECK_RATE_URL = "https://api.example/";
	public static final String BALANCE_URL = null;
	public static final String CALLBACK_URL = null;
	public static final String CURRENCY = "z\u0142";
	public static final String SIGN_UP_URL = "";
	public static final String VIPPIE_WEB_SERVER = "https://api.example/";
	public static final String VIPPIE_WEB_SERVER_2 = "https://api.example/";
	public static final String VIPPIE_AUTHORISATION = "and:AUTHORISATION_PLACEHOLDER";
	public static final String RESELLER_WEB_SERVER = "https://api.example/";
	public static final String RESELLER_DIALER_NAME = "vippie";

	public static final String SIP_TUNNEL_LOCAL_IP = "sip.example";
	public static final String SIP_TUNNEL_REMOTE_IP = "sip.example";
	public static final int SIP_TUNNEL_REMOTE_PORT = 6060;
	public static final int SIP_TUNNEL_PORT = 1305;
	public static final boolean TUNNEL_ENABLED = false;
	public static final String SIP_USER_AGENT_NAME = "";
	public static final String SIP_SERVER = "sip.example";
	public static final int SIP_PORT = 5060;
	public static final String SIP_TRANSPORT_MODE = "TLS";
	public static final boolean SIP_OUTBOUNDPROXY_ROUTE_HIDE = false;
	public static final String SIP_USERNAME = "";
	public static final String SIP_PASSWORD = "";

	// Address of server where numbers for call trough service are fetched
	public static final String CALL_THROUGH_ACCESS_NUMS_URL = "";
	public static final String ADVERTISEMENT_URL = "";
	/**
	 * Constant number string kept as configuration with the service URLs around it.
	 */
	public static final String PARKING_NUMBER = "9999";
	public static final boolean RELEASE = VERSION == VERSION_MARKET;
	public static final String SMS_ACTIVATION_CODE_SENDER = "FONup";
	public static final String SMS_ACTIVATION_CODE_REGEX = "Twoj kod FONup to: ([0-9]{4})";
	public static final boolean CUSTOM_SERVER = false;
	public static final String SYNC_ACC_TYPE = "com.vippieid";
	public static final boolean IAC = false;
	public static final boolean VOICEMAIL = true;
	public static final boolean SIP_IS_OUR_VOIP_SWITCH_SERVER = true;
	public static final boolean ENABLED_ICE = true;
	public static final String LOG_SMTP_HOST = "mail.example";
	public static final int LOG_SMTP_PORT = 25;
	public static final boolean LOG_SMTP_AUTH = true;
	public static final String LOG_SMTP_FROM = "noreply@mail.example";
	/**
	 * Same value as the sender address.
	 */
	public static final String LOG_SMTP_USER = LOG_SMTP_FROM;
	public static final String LOG_SMTP_PASS = "SMTP_PASSWORD_PLACEHOLDER";
	public static final String LOG_SMTP_TO = "logs@mail.example";
	/**
	 * Formatted at class initialisation from the app name resource. For example, a name X gives
	 * "[X] Dialer - Sys Log".
	 */
	public static final String LOG_SMTP_SUBJECT = String.format("[%s] Dialer - Sys Log", VippieApplication.getContext().getString(R.string.app_name));
	public static final boolean USE_SRV_RECORDS = false;
	public static final boolean USE_SRTP_FOR_MEDIA = VERSION == VERSION_MARKET;
	public static final boolean SETTING_SIP_ADVANCED_ENABLE = true;
	/**
	 * Empty string for the market variant and null for the reseller variant.
	 */
	public static final String SETTING_SIP_ADVANCED_ENABLE_FIELD_BIT = VERSION == VERSION_MARKET ? "" : null;
	/**
	 * Tied to CUSTOM_SERVER, which is false.
	 */
	public static final boolean AUTO_ANSWER_ON_CALL = CUSTOM_SERVER;

	public static final boolean CHECK_NUMBER_FOR_VIPPIE = VERSION == VERSION_RESELLER;

	public static final int BALANCE_NONE = 0;
	public static final int BALANCE_VPS = 1;
	public static final int BALANCE_RESELLER = 2;
	public static final int BALANCE_HTTP = 3;
	public static final int BALANCE_PORTA = 4;
	public static final int BALANCE_VIPPIE = 5;
	/**
	 * The market variant picks BALANCE_VIPPIE and the reseller variant picks BALANCE_RESELLER;
	 * isBalanceSupported is true for either.
	 */
	public static final int BALANCE = VERSION == VERSION_MARKET ? BALANCE_VIPPIE
			: BALANCE_RESELLER;
	
	public static final int CHECK_RATE_NONE = 0;
	public static final int CHECK_RATE_VPS = 1;
	public static final int CHECK_RATE_RESELLER = 2;
	public static final int CHECK_RATE_HTTP = 3;
	public static final int CHECK_RATE_HTTP_VIPPIE2 = 4;
	/**
	 * Fixed to CHECK_RATE_HTTP_VIPPIE2 whatever VERSION is, so isCheckRateSupported returns true.
	 */
	public static final int CHECK_RATE = CHECK_RATE_HTTP_VIPPIE2;

	public static final int CALLBACK_NONE = 0;
	public static final int CALLBACK_VPS = 1;
	public static final int CALLBACK_HTTP = 2;
	public static final int CALLBACK = CALLBACK_NONE;

	public static final int ACTIVATION_NONE = 0;
	public static final int ACTIVATION_AC = 1;
	public static final int ACTIVATION_IAC = 2;
	public static final int ACTIVATION_IAC_WITH_USERNAME = 3;

	public static final int ACTIVATION_AC_OPERATOR_CODE = 4;
	public static final int ACTIVATION_AC_USER_DATA = 5;
	public static final int ACTIVATION_AC_OP_USER_DATA = 6;
	/**
	 * Fixed to ACTIVATION_NONE.
	 */
	public static final int ACTIVATION_TYPE = ACTIVATION_NONE;
	public static final String ACTIVATION_PREFIX_URL = "https://activation.example/export.ashx";
	public static final String ACTIVATION_PREFIX_URL_BACKUP = "";

	public static final boolean ALLOW_USER_CODECS_CUSTOMIZATION = true;
	
	/**
	 * Returns true without checking any configuration, unlike the checks below that compare a
	 * selected code with its NONE value.
	 */
	public static boolean isMessagesSupported() {
		return true;
	}
		
	/**
	 * True unless BALANCE equals BALANCE_NONE; both possible values of BALANCE make it true.
	 */
	public static boolean isBalanceSupported() {
		return BALANCE != BALANCE_NONE;
	}
	
	public static boolean isCheckRateSupported() {
		return CHECK_RATE != CHECK_RATE_NONE;
	}
	
	/**
	 * CALLBACK is CALLBACK_NONE, so this returns false as configured.
	 */
	public static boolean isCallbackSupported() {
		return CALLBACK != CALLBACK_NONE;
	}
	
	///////Capabilities

	public static boolean isAndroid2() {
		// SDK_INT above 4 means API level 5 or later.
		return Build.VERSION.SDK_INT > 4;
	}
	
	/**
	 * Compares the lower-cased manufacturer with a fixed name and also accepts any model that
	 * isGoogleNexusS matches.
	 */
	public static boolean isSamsung() {
		return android.os.Build.MANUFACTURER.toLowerCase().equals("samsung") || isGoogleNexusS();
	}
	
	private static boolean isGoogleNexusS() {
		// Case-insensitive substring test on the model name.
		return android.os.Build.MODEL.toLowerCase().contains("nexus s") ||
				android.os.Build.MODEL.toLowerCase().contains("nexus s 4g");
	}
	
	/**
	 * Parsed once, when the class loads, from the string form of the SDK level.
	 */
	private static int API_LEVEL = Integer.parseInt(Build.VERSION.SDK);

	public static int getApiLevel() {
		return API_LEVEL;
	}
	
	/**
	 * Substring match: any model whose lower-cased name contains one of the texts counts, as does
	 * any model isGoogleNexusS accepts.
	 */
	public static boolean isGoogleNexusBranded() {
		return Build.MODEL.toLowerCase().contains("nexus 4") ||
				Build.MODEL.toLowerCase().contains("nexus 5") || 
				isGoogleNexusS();
	}
	
	/**
	 * Catches every exception, logs it and returns the empty string; getCurrentVersion does the
	 * same lookup with a context the caller passes in.
	 */
	public static String getAppVersion() {
		String version = "";
		try {
			Context ctx = VippieApplication.getContext();
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (Exception e) {
			Log.e(e);
		}
		return version;
	}
	
	
	/**
	 * Returns the app's data directory from its package info, or null after logging if the package
	 * lookup fails.
	 */
	public static String getAppDir() {
		try {
			Context ctx = VippieApplication.getContext();
			PackageManager m = ctx.getPackageManager();
			PackageInfo p = m.getPackageInfo(ctx.getPackageName(), 0);
			return p.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(e);
		}
		return null;
	}
	
	/**
	 * arch is the digit after the first "ARMv" and stays 0 if absent. neon is true when that word
	 * appears anywhere. mips is the first BogoMIPS value.
	 */
	public static class CpuInfo {
		public int arch;
		public boolean neon;
		public float mips;
	}
	
	/**
	 * Set by the first getCpuInfo call and returned unchanged afterwards, even when parsing left
	 * default values.
	 */
	private static CpuInfo sCpuInfo;
	public static CpuInfo getCpuInfo() {
		if (sCpuInfo == null) {
			CpuInfo info = new CpuInfo();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream("/proc/cpuinfo");

				// Reads once, up to 4096 bytes, so text beyond the first read is never seen. If
				// read returns -1, building the String throws and the outer catch keeps the
				// default values.
				byte[] buffer = new byte[4096];
				int num = fis.read(buffer);
				String str = new String(buffer, 0, num);
	
				int idx;
	
				idx = str.indexOf("ARMv");
				if (idx >= 0) {
					// Turns the character after "ARMv" into its digit; for example, "ARMv7" gives
					// 7.
					info.arch = str.charAt(idx + 4) - '0';
				}
				
				idx = str.indexOf("neon");
				if (idx >= 0) {
					info.neon = true;
				}
	
				idx = str.indexOf("BogoMIPS");
				if (idx >= 0) {
					try {
						idx = str.indexOf(":", idx);
						if (idx >= 0) {
							// Takes the text after the colon up to the next newline. For example,
							// "BogoMIPS\t: 38.40\n" gives 38.40. With no later newline, substring
							// throws and the inner catch logs the whole buffer.
							String mipsStr = str.substring(idx + 1, str.indexOf("\n", idx + 1)).trim();
							Log.v("MIPS: " + mipsStr);
							info.mips = Float.parseFloat(mipsStr);
						}
					} catch (Exception e) {
						Log.w("Error while parsing cpu mips: " + e);
						Log.d("*** CPU INFO ***");
						Log.d(str);
						Log.d("*** CPU INFO ***");
					}
				}
			} catch (Exception e) {
				// A failure while opening or reading keeps whatever fields were set so far, and
				// that partial result is still cached below.
				Log.e(e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Log.e(e);
					}
				}
			}
			// Cached whether or not parsing succeeded, so later calls return it without reading
			// the file again.
			sCpuInfo = info;
		}
		return sCpuInfo;
	}
	
	/**
	 * Same lookup as getAppVersion but with the given context. It catches only the not-found case
	 * and returns the empty string then.
	 */
	public static String getCurrentVersion(Context c) {
		PackageManager pm = c.getPackageManager();
		String version = "";
		try {
			PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("Error retrieve package version: " + e);
		}
		return version;
	}
	
	public static String getPlatformVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}
	
	public static String getModel() {
		return Build.MODEL;
	}
}
