/*
 * Builds on the contacts package's RegisteredPhone and reads the activities the app starts from
 * the Robolectric application shadow. calls() idles itself. started() sees only what earlier work
 * has already started, so idle() goes before it.
 */
package com.dalromex.fonup.sip;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import phone.Phone;
import phone.ShadowPJSIPWrapper;

import static org.robolectric.Shadows.shadowOf;

/**
 * A registered user's phone for the SIP tests. idle() lets the app and the SIP engine run without
 * opening the screens they start, which the tests read with started().
 */
class RegisteredPhone {

	static Phone start(String login) {
		Phone phone = com.dalromex.fonup.contacts.RegisteredPhone.start(login);
		// Drops the activities started during registration, so started() finds only later ones.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return phone;
	}

	static void idle() {
		// Alternates running the main looper with dropping repeated receivers until the SIP shadow
		// reports nothing left to settle. It then runs the looper once more for what the last
		// round posted.
		do {
			ShadowLooper.idleMainLooper();
			Phone.dropRepeatedReceivers();
		} while (ShadowPJSIPWrapper.settle());
		ShadowLooper.idleMainLooper();
	}

	/** The latest activity the app started with this action, or null. */
	static Intent started(String action) {
		Application app = RuntimeEnvironment.getApplication();
		Intent found = null;
		Intent next;
		// Drains the whole queue of started activities, so a second call does not see the same
		// ones again. The last match wins.
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			if (action.equals(next.getAction())) {
				found = next;
			}
		}
		return found;
	}

	/** The calls as the call screens see them. */
	static SipCallsManagerStateHolder calls() {
		SipCallsManagerStateHolder holder = new SipCallsManagerStateHolder();
		// Idling after the refresh lets the app and the SIP engine deliver what the refresh
		// triggered. A failed refresh is rethrown unchecked.
		holder.setKeepRefreshed(true);
		try {
			holder.refresh();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		idle();
		return holder;
	}
}
