/*
 * Checks how the phone book is matched with the app's users: the contacts screen marks and filters
 * them, shows their pictures and presence, calls, adds and transfers to their handles, logs those
 * calls, and closes avatar files after reading them. setUp ties login 510003 to number 48221234567
 * in ContactPages, deletes any cached thumbnail so the picture must be fetched, saves three
 * contacts on a registered phone, and then starts the phone again. show and pickHandle bring the
 * UI to a known screen before each step.
 */
package com.dalromex.fonup.contacts;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.dialer.ContentViewActiveCallTest;
import com.dalromex.fonup.dialer.DialerActivity;
import com.dalromex.fonup.util.IImageRepository;
import com.jalvatra.callslog.CallsLogEntry;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

import phone.ContactPages;
import phone.Phone;
import phone.ShadowPJSIPWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A phone whose user registered before: its phone book is matched with the app's users after the SIP registration. */
@RunWith(RobolectricTestRunner.class)
public class AppUsersTest {
	private Phone mPhone;

	@Before
	public void setUp() {
		ContactPages.addUser("48221234567", "510003");
		// Deleting the thumbnail makes the picture checks depend on this run rather than on a file
		// left on disk.
		new File("/sdcard/Vippie/avatars/510003_thumbnail.jpg").delete();
		mPhone = RegisteredPhone.start();
		mPhone.addContact("Sam Lee", "605100201");
		mPhone.addContact("Ann Kowalska", "+48221234567");
		mPhone.addContact("Bob Nowak", "700800900");
		// The returned phone replaces the registered one, and the tests then use the contacts
		// saved above.
		mPhone = Phone.start();
	}

	/** Back to the dialer, then the screen of this bottom bar button. */
	private String show(String button) {
		// Pops activities until the dialer is on top, so show works from any screen the test has
		// reached.
		while (!(mPhone.top() instanceof DialerActivity)) {
			mPhone.act("back");
		}
		return mPhone.act("tap " + button);
	}

	/** How many of this process's open files are the file at that path. */
	public static int openFiles(String path) {
		int count = 0;
		// Each entry in /proc/self/fd is a symbolic link to an open file, so this works only where
		// that Linux directory exists.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// startsWith also counts paths that extend the given one; a descriptor closed
				// between listing and reading throws and is skipped.
				count += Files.readSymbolicLink(fd.toPath()).toString().startsWith(path) ? 1 : 0;
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return count;
	}

	private boolean showsPicture(String id) {
		// A drawable not created from a resource reports -1, so true means a loaded picture rather
		// than a default icon.
		return shadowOf(((ImageView) mPhone.find(id)).getDrawable()).getCreatedFromResId() == -1;
	}

	@Test
	public void theAppsUsersAreMarkedAndFilteredWithTheirPicturesAndPresence() {
		String screen = show("dialer_bottom_contacts");
		assertEquals(2, screen.split("contacts_actions ImageView").length - 1);
		// Rows sort by name, so row 0 is Ann, matched to 510003, with her picture, and row 1 is
		// Bob with a default icon.
		assertTrue(showsPicture("contacts_row_icon_type#0"));
		assertTrue(VippieApplication.getSipManager().getAvatarsManager().getThumbnailFilename("510003").endsWith("Vippie/avatars/510003_thumbnail.jpg"));
		assertFalse(showsPicture("contacts_row_icon_type#1"));
		// Looking up the national number finds Ann, who is saved as +48221234567, and the contact
		// carries login 510003.
		assertEquals("510003", ((AndroidContact) VippieApplication.getContactsRepository().fetch("221234567", true)).getVippieId());

		// Presence sent for 510003 shows its note on Ann's row.
		screen = mPhone.act("presence 510003 open Driving");
		assertTrue(screen, screen.contains("contacts_row_presence TextView \"Driving\""));

		// The app-users filter hides Bob; searching for him then offers the invite entry, which
		// opens TellFriendActivity.
		screen = mPhone.act("tap contacts_activity_vippie_only");
		assertFalse(screen, screen.contains("Bob Nowak"));
		screen = mPhone.act("type contacts_activity_search bob");
		assertTrue(screen, screen.contains("contacts_invite TextView \"Invite to FONup\""));
		screen = mPhone.act("tap contacts_invite");
		assertTrue(screen, screen.contains("== com.dalromex.fonup.features.tellfriend.TellFriendActivity"));

		// A message from 510003 opened through its notification shows the same picture in the
		// message row.
		mPhone.act("message 510003 Hi");
		mPhone.act("notification 510003");
		assertTrue(showsPicture("messages_list_row_icon"));
	}

	@Test
	public void aContactsAvatarFileIsClosedOnceRead() {
		show("dialer_bottom_contacts");
		final Bitmap[] avatar = new Bitmap[1];
		Contact ann = VippieApplication.getContactsRepository().fetch("221234567", true);
		VippieApplication.getContactsRepository().getContactPhoto(ann, new IImageRepository.IImageRepositoryCallback<Contact>() {
			@Override
			public void onImageReady(Contact contact, Bitmap bitmap) {
				avatar[0] = bitmap;
			}
		});
		// The callback fills avatar[0] only after settle runs the pending work; after that, no
		// open descriptor may point at the avatar file.
		mPhone.settle();
		assertNotNull(avatar[0]);
		assertEquals(0, openFiles("/sdcard/Vippie/avatars/510003.jpg"));
	}

	@Test
	public void aFreeCallIsMadeFromTheRowAndCallsAreLogged() {
		show("dialer_bottom_contacts");
		// The second action icon leads to a call shown as Sam Lee, which the log later records as
		// an outgoing call to 510001.
		String screen = mPhone.act("tap contacts_actions#1");
		assertTrue(screen, screen.contains("contact_actions_call"));
		screen = mPhone.act("tap contact_actions_call");
		assertTrue(screen, screen.contains("== com.dalromex.fonup.dialer.BaseCallingActivity"));
		assertTrue(screen, screen.contains("active_call_uri TextView \"Sam Lee\""));
		// The wait lets the call run before hangup; then 510003 rings in and is hung up while
		// ringing.
		mPhone.act("wait 3");
		mPhone.act("hangup");
		mPhone.act("ring 510003");
		mPhone.act("hangup");

		// Newest first: the rung call from 510003 has type 2, which the calls log shows as missed,
		// followed by the outgoing call to 510001 with type 1.
		CallsLogEntry[] calls = VippieApplication.getCallLog().fetch();
		assertEquals(2, calls.length);
		assertEquals("510003", calls[0].getNumber());
		assertEquals(2, calls[0].getType());
		assertEquals("510001", calls[1].getNumber());
		assertEquals(1, calls[1].getType());
		screen = show("dialer_bottom_callslog");
		// The log rows show phone book names for the logins, Ann for 510003 above Sam Lee for
		// 510001.
		assertTrue(screen, screen.indexOf("\"Ann Kowalska\"") < screen.indexOf("\"Sam Lee\""));
		show("dialer_bottom_contacts");
		// Opening the first contact, Ann, shows her logged call in the contact info.
		screen = mPhone.act("item contacts_list_contacts 0");
		assertTrue(screen, screen.contains("calllog_row_duration"));
	}

	@Test
	public void aCallIsAddedFromThePopupWhoseRowsHaveNoActions() {
		show("dialer_bottom_contacts");
		mPhone.act("tap contacts_actions#1");
		mPhone.act("tap contact_actions_call");
		mPhone.act("tap active_call_more");
		String screen = mPhone.act("tap active_call_add_call");
		assertTrue(screen, screen.contains("== com.dalromex.fonup.contacts.ContactsActivityPopup"));
		// The popup list reached from add call has no action icons in its rows.
		assertFalse(screen, screen.contains("contacts_actions ImageView"));
		mPhone.act("tap dialpad_btn");
		// The short wait lets the dialpad open before the keys are tapped.
		mPhone.act("wait 0.3");
		for (char key : "700800900".toCharArray()) {
			mPhone.act("tap dialpad_key_" + key);
		}
		screen = mPhone.act("tap dialpad_btn_dialer_call");
		// Bob's number is matched to his name, and both calls are listed on the call screen.
		assertTrue(screen, screen.contains("calling_calls_row_name TextView \"Bob Nowak\""));
		assertTrue(screen, screen.contains("calling_calls_row_name TextView \"Sam Lee\""));
	}

	/** Picks the contact's app handle in the active call's popup for add call or transfer. */
	private void pickHandle(String action, int contact) {
		mPhone.act("tap active_call_more");
		mPhone.act("tap active_call_" + action);
		// contact is a row index in the name-sorted popup list, and numbers item 1 is the
		// contact's app handle.
		mPhone.act("item contacts_list_contacts " + contact);
		mPhone.act("item contact_info_numbers 1");
	}

	@Test
	public void aPickedHandleIsAddedAndTransferredToFree() throws Exception {
		show("dialer_bottom_contacts");
		mPhone.act("tap contacts_actions#1");
		mPhone.act("tap contact_actions_call");
		pickHandle("add_call", 0);
		// The added call goes to Ann's login 510003 on the registrar's host rather than to her
		// phone number.
		assertEquals("sip:510003@sip.example", ContentViewActiveCallTest.activeCall().getUri().getUriStringWithScheme());
		pickHandle("transfer_call", 2);
		assertTrue(ShadowPJSIPWrapper.RECEIVED.toString(), ShadowPJSIPWrapper.RECEIVED.toString().matches("(?s).*transfer \\d+ sip:510001@sip\\.example;.*"));
	}

	@Test
	public void anAppUserWhoCalledIsAddedWithItsLogin() {
		// The caller 510002 is not in the phone book, and its display name is a phone number,
		// which becomes the new contact's name.
		VippieApplication.getCallLog().add(SipUri.create("510002", "sip.example", "+48605100202", ""), 0, 20, new Date());
		show("dialer_bottom_callslog");
		mPhone.act("hold calllog_row_duration#0");
		String screen = mPhone.act("tap contact_info_add");
		// Id 4 follows the three contacts saved in setUp; this edit intent carries no phone extra,
		// unlike the one for an unknown number in the calls log tests.
		assertTrue(screen, screen.contains("content://com.android.contacts/contacts/4#Intent;action=android.intent.action.EDIT;end"));
		Contact added = VippieApplication.getContactsRepository().fetch(4, true);
		assertEquals("+48605100202", added.getDisplayName());
		assertEquals("510002", ((AndroidContact) added).getVippieId());
	}
}
