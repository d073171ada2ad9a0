/*
 * Checks that the feedback screen will not send a message without a reply address: it shows the
 * registration error string as a toast and stays open, and it closes once both fields are filled.
 */
package com.dalromex.fonup.dialer;

import com.dalromex.fonup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	@Test
	public void feedbackIsSentWithAReplyAddress() {
		Phone phone = Phone.start();
		phone.act("open com.dalromex.fonup.dialer.FeedbackActivity");
		phone.act("type feedback_message The code never came");
		// The expected toast is read from the app's resources, so the test follows whatever that
		// string resource holds.
		assertTrue(phone.act("tap feedback_send").contains("toast: " + RuntimeEnvironment.getApplication().getString(R.string.registration_we_will_get_error)));
		assertTrue(phone.top() instanceof FeedbackActivity);
		phone.act("type feedback_email jan@mail.example");
		phone.act("tap feedback_send");
		assertFalse(phone.top() instanceof FeedbackActivity);
	}
}
