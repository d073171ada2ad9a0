/*
 * Abstract source of settings, plus helpers that turn the int transport codes into readable names.
 */
package com.jalvatra.settings;

/**
 * Application settings read by the SIP, media and UI layers.
 */
public abstract class Settings {

	public static class Transport {
		/**
		 * Example: 0 gives "UDP" and 2 gives "TLS".
		 */
		public static String getText(int transport) {
			switch (transport) {
			case 0:
				return "UDP";
			case 1:
				return "TCP";
			case 2:
				return "TLS";
			default:
				// Any other code puts its number in the text instead of failing, e.g. 7 gives
				// "UNKNOWN(7)".
				return "UNKNOWN(" + transport + ")";
			}
		}
	}

	public static class TransportStream {
		/**
		 * Example: 1 gives "SRTP_OPTIONAL" and 3 gives "ZRTP".
		 */
		public static String getText(int transportStream) {
			switch (transportStream) {
			case 0:
				return "NONE";
			case 1:
				return "SRTP_OPTIONAL";
			case 2:
				return "SRTP_MANDATORY";
			case 3:
				return "ZRTP";
			default:
				return "UNKNOWN(" + transportStream + ")";
			}
		}
	}

	/**
	 * Width and height are public and mutable, and their values are not checked.
	 */
	public static class VideoSize {
		public int width;
		public int height;

		public VideoSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public abstract String getUserName();

	public abstract String getDisplayName();

	public abstract String getSipServer();

	public abstract boolean isForcingRegServerEnabled();

	public abstract boolean isForceCallServerEnabled();

	public abstract int getStunMode();

	public abstract String getRegistrationNumber();

	public abstract boolean isRegistered();

	public abstract String getCoutryCode();

	public abstract String getMyProfileAlc();

	public abstract boolean isButtonsVibrationEnabled();

	public abstract boolean isDialpadButtonsToneEnabled();

	public abstract VideoSize getVideoSize();

	public abstract int getVideoFPS();

	public abstract boolean isVideoTabletFixEnabled();

	public abstract boolean isPreviewHorizontalFixEnabled();
}
