package com.dalromex.fonup.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.dalromex.fonup.VippieApplication;
import com.jalvatra.util.Log;

/**
 * Class provides helper functions to acquire and release Wi-Fi locks.
 * <p>
 * For testing please check console output for "WifiLockHelper".
 * 
 */
public class WifiLockHelper {
	// WifiLock keeping Wi-Fi awake.
	private static WifiManager.WifiLock sWifiLock;
	// WifiLock for high performance
	private static WifiManager.WifiLock sWifiLockHighPerf;

	/**
	 * Locks Wifi - it cannot be switched off when in use. Each lock is
	 * acquired only if it has not been acquired already.
	 * 
	 * @param context
	 *            Activity context.
	 */
	public synchronized static void acquireWifiLock(Context context) {
		// Synchronized on the class together with releaseWifiLock, so the null checks and
		// assignments of the two static fields never interleave.
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (sWifiLock == null) {// lock it only if it has not been locked
								// already
			try {
				Log.d("WifiLockHelper acquiring WIFI_MODE_FULL wifi lock...");
				sWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
						VippieApplication.class.getSimpleName());
				if (!sWifiLock.isHeld()) {// double check
					sWifiLock.acquire();
					Log.d("WifiLockHelper WIFI_MODE_FULL wifi lock acquired");
				}
			} catch (Exception e) {
				Log.e("WifiLockHelper Error acquiring WIFI_MODE_FULL wifi lock: "
						+ e);
				// Clearing the field on failure lets the next acquireWifiLock call try again
				// instead of treating the lock as taken.
				sWifiLock = null;
			}
		}

		if (sWifiLockHighPerf == null) {// lock it only if it has not been
										// locked already
			int WIFI_MODE_FULL_HIGH_PREF = 3;

			// Acquired independently of the first lock, so a failure of one does not stop the
			// other.
			try {
				Log.d("WifiLockHelper acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
				sWifiLockHighPerf = wm.createWifiLock(
						WIFI_MODE_FULL_HIGH_PREF,
						VippieApplication.class.getSimpleName());
				if (!sWifiLockHighPerf.isHeld()) {// double check
					sWifiLockHighPerf.acquire();
					Log.d("WifiLockHelper WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");
				}
			} catch (Exception e) {
				Log.e("WifiLockHelper Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: "
						+ e);
				sWifiLockHighPerf = null;
			}
		}
	}

	/**
	 * Unlocks Wifi.
	 */
	public synchronized static void releaseWifiLock() {
		// Each lock object is acquired once, so a single release() drops it even though WifiLocks
		// are reference-counted by default.
		if (sWifiLock != null) {
			try {
				if (sWifiLock.isHeld()) {
					sWifiLock.release();
					// The field is cleared only after a successful release; a lock found not held
					// stays referenced.
					sWifiLock = null;
					Log.d("WifiLockHelper WIFI_MODE_FULL wifi lock released");
				}
			} catch (Exception e) {
				Log.e("WifiLockHelper Error releasing WIFI_MODE_FULL wifi lock: "
						+ e);
			}
		}

		if (sWifiLockHighPerf != null) {
			try {
				if (sWifiLockHighPerf.isHeld()) {
					sWifiLockHighPerf.release();
					sWifiLockHighPerf = null;
					Log.d("WifiLockHelper WIFI_MODE_FULL_HIGH_PREF wifi lock released");
				}
			} catch (Exception e) {
				Log.e("WifiLockHelper Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: "
						+ e);
			}
		}
	}
}
