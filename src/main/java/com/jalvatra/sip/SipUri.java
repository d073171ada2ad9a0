/*
 * Holds a SIP address as four immutable strings and converts it to and from text. parse splits a
 * header-style string into user, host, display name and params, and the getUriString methods
 * rebuild text with scheme, params and display name. equals compares all four fields, while
 * hashCode uses only user and host, which stays consistent because equal objects share those two.
 * The Parcelable members write and read the same four fields in one fixed order.
 */
package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalromex.fonup.sip.SipServersManager;
import com.jalvatra.util.Uri;

/**
 * user@host with an optional display name and parameters. The display name is null when the
 * parsed text has none; the host may be empty.
 */
public class SipUri extends Uri implements Parcelable {

	private final String mUser;
	private final String mHost;
	private final String mDisplayName;
	private final String mParams;

	public SipUri(String user, String host, String displayName, String params) {
		mUser = user;
		mHost = host;
		mDisplayName = displayName;
		mParams = params;
	}

	/**
	 * Returns null for a null user.
	 */
	public static SipUri create(String user, String host, String displayName, String params) {
		if (user == null) {
			return null;
		}
		return new SipUri(user, host, displayName, params);
	}

	/**
	 * Copy of uri with another host, e.g. "proxy" or "proxy:port".
	 */
	public static SipUri create(SipUri uri, String host) {
		// Keeps user, display name and params of uri; a null uri throws NullPointerException.
		return new SipUri(uri.mUser, host, uri.mDisplayName, uri.mParams);
	}

	/**
	 * Accepts sip:user@host;params, &lt;sip:user@host&gt;, "Name" &lt;sip:user@host&gt;,
	 * "Name"sip:user@host, Name &lt;sip:user@host&gt; and a bare user.
	 */
	public static SipUri parse(String text) {
		String s = text.trim();
		String displayName = null;
		if (s.startsWith("\"")) {
			int end = s.indexOf('"', 1);
			// With an unclosed quote, the rest of the text becomes the display name and the
			// address part is empty, so user and host end up empty.
			if (end < 0) {
				end = s.length();
			}
			displayName = s.substring(1, end);
			s = end < s.length() ? s.substring(end + 1).trim() : "";
		} else {
			int open = s.indexOf('<');
			// The check is open > 0, so a text that starts with '<' keeps a null display name; Ann
			// <sip:a@b> gives Ann.
			if (open > 0) {
				displayName = s.substring(0, open).trim();
				s = s.substring(open);
			}
		}
		if (s.startsWith("<")) {
			int end = s.indexOf('>');
			// Without a closing '>', everything after the '<' is kept.
			s = s.substring(1, end > 0 ? end : s.length());
		}
		// The scheme check ignores case, so SIP: and sips: are stripped too; whether it was sips
		// is not kept, and getUriStringWithScheme always writes sip:.
		String lower = s.toLowerCase();
		if (lower.startsWith("sip:")) {
			s = s.substring(4);
		} else if (lower.startsWith("sips:")) {
			s = s.substring(5);
		}
		String params = "";
		// Params are split off at the first ';' before the host is cut, so the host never contains
		// them.
		int semicolon = s.indexOf(';');
		if (semicolon >= 0) {
			params = s.substring(semicolon + 1);
			s = s.substring(0, semicolon);
		}
		String user = s;
		String host = "";
		// Without '@', the whole text is the user and the host is empty, so "510002" gives user
		// 510002 and host ""; only the first '@' splits.
		int at = s.indexOf('@');
		if (at >= 0) {
			user = s.substring(0, at);
			host = s.substring(at + 1);
		}
		return new SipUri(user, host, displayName, params);
	}

	public String getUser() {
		return mUser;
	}

	public String getHost() {
		return mHost;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getParams() {
		return mParams;
	}

	public boolean hasEmptyHost() {
		// Covers a null host from the constructor or a parcel as well as the empty host that parse
		// gives.
		return mHost == null || mHost.length() == 0;
	}

	/**
	 * Digits with an optional leading '+', also behind the gateway prefix ("fonup48...").
	 */
	public boolean isPhoneNumber() {
		if (mUser == null) {
			return false;
		}
		// After GSM_CALL_PREFIX is removed (when the user starts with it), the rest must be digits
		// with at most one leading '+'; a bare prefix leaves an empty string, which fails because
		// at least one digit is required.
		String number = mUser.startsWith(SipServersManager.GSM_CALL_PREFIX) ? mUser.substring(SipServersManager.GSM_CALL_PREFIX.length()) : mUser;
		return number.matches("\\+?[0-9]+");
	}

	@Override
	public String getUriString() {
		return hasEmptyHost() ? mUser : mUser + "@" + mHost;
	}

	public String getUriStringWithScheme() {
		String uri = "sip:" + getUriString();
		if (mParams != null && mParams.length() > 0) {
			uri += ";" + mParams;
		}
		return uri;
	}

	public String getUriStringWithSchemeWithDisplayname() {
		// Only a null display name drops the quotes; an empty one, as parse gives for ""
		// <sip:a@b>, is still written as "" <sip:a@b>.
		if (mDisplayName == null) {
			return "<" + getUriStringWithScheme() + ">";
		}
		return "\"" + mDisplayName + "\" <" + getUriStringWithScheme() + ">";
	}

	/**
	 * Objects are not pooled, so there is nothing to give back.
	 */
	public void recycle() {
	}

	@Override
	public String toString() {
		return getUriStringWithSchemeWithDisplayname();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SipUri)) {
			return false;
		}
		SipUri other = (SipUri) o;
		return same(mUser, other.mUser) && same(mHost, other.mHost)
				&& same(mDisplayName, other.mDisplayName) && same(mParams, other.mParams);
	}

	@Override
	public int hashCode() {
		// Display name and params are left out, which is allowed because equal objects always
		// agree on user and host.
		return (mUser == null ? 0 : mUser.hashCode()) * 31 + (mHost == null ? 0 : mHost.hashCode());
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reads in createFromParcel: user, host, display name,
		// params.
		dest.writeString(mUser);
		dest.writeString(mHost);
		dest.writeString(mDisplayName);
		dest.writeString(mParams);
	}

	public static final Parcelable.Creator<SipUri> CREATOR = new Parcelable.Creator<SipUri>() {
		@Override
		public SipUri createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the four reads fill user, host, display
			// name and params in the order they were written.
			return new SipUri(in.readString(), in.readString(), in.readString(), in.readString());
		}

		@Override
		public SipUri[] newArray(int size) {
			return new SipUri[size];
		}
	};
}
