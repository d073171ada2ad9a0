/*
 * Checks the tell-a-friend Facebook flow on a phone from TellFriendActivityTest.tellFriends: the
 * confirm dialog, the login, the post preview and the posted toast. It also checks that the token
 * kept in preferences makes a second post skip the login. A second test covers the toasts for a
 * cancelled dialog and for the error callbacks of the status listener.
 */
package com.dalromex.fonup.facebook;

import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

import static com.dalromex.fonup.features.tellfriend.TellFriendActivityTest.tellFriends;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookUtilityTest {

	@Test
	public void postsOnTheWallAfterALoginThatIsKept() {
		Phone phone = tellFriends("601700032");
		assertTrue(phone.act("tap tell_friend_on_facebook").contains("Post on your Facebook wall that you use FONup?"));
		// button1 is the dialog's positive button. The first press leads to the login, the second
		// to the post preview, and the third posts.
		assertTrue(phone.act("tap button1").contains("Log in to Facebook"));
		String screen = phone.act("tap button1");
		assertTrue(screen, screen.contains("FONup\\nJoin me on FONup for free calls and messages: http://www.example/app\\nhttp://www.company.example/business/app"));
		assertTrue(phone.act("tap button1").contains("toast: Posted on your wall"));
		// The kept login is the token stored under settings_key_facebook_token.
		assertEquals("YOUR_FACEBOOK_APP_ID-token", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("settings_key_facebook_token", null));

		phone.act("tap tell_friend_on_facebook");
		screen = phone.act("tap button1");
		// With the token kept, confirming goes straight on without the login.
		assertFalse(screen.contains("Log in to Facebook"));
		// button2, the negative button, drops the post and shows a toast.
		assertTrue(phone.act("tap button2").contains("toast: Nothing was posted"));
	}

	@Test
	public void cancelsAndErrorsAreToasted() {
		Phone phone = tellFriends("601700033");
		phone.act("tap tell_friend_on_facebook");
		phone.act("tap button1");
		// Backing out of the login cancels it and leaves no valid session.
		assertTrue(phone.act("back").contains("toast: Facebook action cancelled"));
		assertFalse(FacebookUtility.getInstance().isSessionValid());

		// UpdateStatusListener is an inner class, so it is created through the utility instance.
		// Each error callback shows a short toast with the error message behind its own prefix.
		BaseDialogListener listener = FacebookUtility.getInstance().new UpdateStatusListener(phone.top());
		listener.onError(new DialogError("page not loaded"));
		assertEquals("Error: page not loaded", ShadowToast.getTextOfLatestToast());
		listener.onFacebookError(new FacebookError("token expired"));
		assertEquals("Facebook Error: token expired", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}
}
