/*
 * Runs messaging end to end on a phone registered before each test, talking to the far end
 * 601234568. What the app sends over SIP collects in ShadowPJSIPWrapper.RECEIVED, and farEndGot()
 * polls it, settling the phone between passes, until a message to the far end holds the wanted
 * part. The tests cover typed, received, located, attached, threaded, in-call and shared messages.
 * Attachment files land in the attachments folder, so the tests that make them delete the file and
 * its thumbnail in finally.
 */
package com.dalromex.fonup.messages;

import android.widget.TextView;

import com.dalromex.fonup.VippieApplication;
import com.dalromex.fonup.contacts.AppUsersTest;
import com.dalromex.fonup.contacts.RegisteredPhone;
import com.dalromex.fonup.features.attachment.AttachmentManager;
import com.dalromex.fonup.features.attachment.ImageViewer;
import com.jalvatra.messages.Message;
import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import phone.MessagePages;
import phone.Phone;
import phone.ShadowPJSIPWrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {
	private Phone mPhone;

	@Before
	public void start() {
		mPhone = RegisteredPhone.start("48601234567");
	}

	/** The far end's message with that part, waited for while the app sends it. */
	private String farEndGot(String part) {
		// A 10-second wall-clock limit, checked after each pass, so a pass always runs at least
		// once.
		long end = System.currentTimeMillis() + 10000;
		do {
			// Searching from the newest entry returns the latest matching send.
			for (int i = ShadowPJSIPWrapper.RECEIVED.size() - 1; i >= 0; i--) {
				String received = ShadowPJSIPWrapper.RECEIVED.get(i);
				if (received.startsWith("message sip:601234568@") && received.contains(part)) {
					return received;
				}
			}
			// Settling lets the app's background sending go on between passes.
			mPhone.settle();
		} while (System.currentTimeMillis() < end);
		// The failure lists everything that was sent, to show what arrived instead.
		throw new AssertionError(part + " not in " + ShadowPJSIPWrapper.RECEIVED);
	}

	private static File png() throws Exception {
		File file = File.createTempFile("photo", ".png");
		// A real 80 by 60 PNG, so decoding and thumbnailing have an image to work on.
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", file);
		file.deleteOnExit();
		return file;
	}

	private static void removeAttachments(String name) {
		// Both the file and its thumb_ thumbnail, so a leftover from another run cannot stand in
		// for a download.
		new File("/sdcard/Vippie/attachments/" + name).delete();
		new File("/sdcard/Vippie/attachments/thumb_" + name).delete();
	}

	@Test
	public void typedMessageIsSentAndShownAsDelivered() {
		mPhone.act("open com.dalromex.fonup.messages.MessagesActivity");
		mPhone.act("type edt_recipient_number 601234568");
		mPhone.act("type messages_text Hi Ann");
		assertTrue(mPhone.act("tap messages_send").contains("messages_list_row_text TextView \"Hi Ann\""));
		assertNotNull(mPhone.find("messages_message_delivered"));
		// The body sent is the id tag followed by the typed text.
		assertTrue(farEndGot(" ~[ID:").endsWith("]Hi Ann"));
	}

	@Test
	public void farEndMessageIsConfirmedStoredNotifiedAndShown() {
		// The incoming body starts with an id tag, and the notification shows only the text after
		// it.
		assertTrue(mPhone.act("message 601234568 ~[ID:t7]Hello :)").contains("notification: 601234568: Hello :)"));
		// The app confirms receipt by sending a CONF tag with the same id.
		farEndGot(" ~[CONF:t7]");
		mPhone.act("notification 601234568");
		assertEquals(MessagesActivity.class, mPhone.top().getClass());
		// The emoticon is shown as an image, which appears in the text as the object replacement
		// character U+FFFC.
		assertEquals("Hello \ufffc", ((TextView) mPhone.find("messages_list_row_text")).getText().toString());
	}

	@Test
	public void rowsShowEachKindAndState() {
		// An unknown command is stored and shown as "Unsupported message".
		mPhone.act("message 601234568 ~[XY 1]");
		MessageRepositoryHelper.addOutgoingMessageToRepository("601234568", "waiting", "601234568", 0, false, "t1");
		Message failed = MessageRepositoryHelper.addOutgoingMessageToRepository("601234568", "failed", "601234568", 0, false, "t2");
		// Only t2 is marked as failed, so t1 stays waiting.
		MessagesRepository.getInstance().confirmMesssageSent(failed.getAddress(), "t2", false);
		mPhone.act("notification 601234568");
		assertEquals("Unsupported message", ((TextView) mPhone.find("messages_list_row_text#0")).getText().toString());
		// The waiting message shows "." as its sending mark.
		assertEquals(".", ((TextView) mPhone.find("messages_list_row_sending")).getText().toString());
		// The failed message's date field reads "Not sent".
		assertEquals("Not sent", ((TextView) mPhone.find("messages_list_row_date#2")).getText().toString());
	}

	@Test
	public void locationPickedOnTheMapIsSent() {
		// Opens the conversation directly, without the harness's message list.
		VippieApplication.sendMessageWithLogin(mPhone.top(), SipUri.create("601234568", "", "Ann", ""));
		mPhone.settle();
		mPhone.act("tap messages_location");
		mPhone.act("tap map");
		mPhone.act("tap map_goButton");
		// The location goes out after the id tag as a LOC command whose JSON starts with the zoom
		// and ends with the marker list.
		assertTrue(farEndGot("]~[LOC J:'{\"z\":").endsWith("}]}']"));
		assertNotNull(mPhone.find("messages_list_row_attachment_view"));
	}

	@Test
	public void receivedImageIsDownloadedAndShown() throws Exception {
		// The harness server keeps the image and returns the id that the attachment command names.
		long id = MessagePages.store(java.nio.file.Files.readAllBytes(png().toPath()), ".png");
		// Any leftover from an earlier run is removed first, so the check below proves a fresh
		// download.
		removeAttachments(id + ".png");
		try {
			mPhone.act("message 601234568 ~[ATT T:'0' I:'" + id + "' E:'.png']");
			mPhone.act("notification 601234568");
			mPhone.act("wait 1");
			assertTrue(new File("/sdcard/Vippie/attachments/thumb_" + id + ".png").exists());
			// The thumbnail exists and no handle to it is still open.
			assertEquals(0, AppUsersTest.openFiles("/sdcard/Vippie/attachments/thumb_" + id + ".png"));
			// The full image is downloaded only on tap; once it is there, viewing opens
			// ImageViewer.
			mPhone.act("tap messages_list_row_attachment_download");
			mPhone.act("wait 1");
			mPhone.act("tap messages_list_row_attachment_view");
			assertEquals(ImageViewer.class, mPhone.top().getClass());
		} finally {
			removeAttachments(id + ".png");
		}
	}

	@Test
	public void threadsListTheConversationsNewestFirst() {
		mPhone.act("message 601234568 Hello");
		mPhone.act("message 601234569 Hi there");
		mPhone.act("tap dialer_bottom_messages");
		// The thread with the newest message comes first, and its row shows number and text.
		assertEquals("601234569: Hi there", ((TextView) mPhone.find("text1#0")).getText().toString());
		// Row 1 is the older thread; opening it passes its number as EXTRA_LOGIN.
		mPhone.act("item msg_threads_list 1");
		assertEquals("601234568", mPhone.top().getIntent().getStringExtra("EXTRA_LOGIN"));
		assertTrue(mPhone.screen().contains("\"Hello\""));
	}

	@Test
	public void fileSentDuringACallIsAnAttachmentMessage() throws Exception {
		mPhone.act("push type=1 cl=601234568 cdn=Ann msg=Call me");
		// The push's call button starts the call, whose screen offers an attachment button.
		mPhone.act("tap push_message_call");
		mPhone.act("tap active_call_attachment");
		assertEquals(MessagesActivityAttachmentsCalling.class, mPhone.top().getClass());
		mPhone.act("pick file://" + png().getPath());
		String sent = farEndGot("]~[ATT T:");
		String body = sent.substring(sent.indexOf("~[ATT"));
		// The file name is rebuilt from the command's id and extension so the finally block can
		// delete it.
		String name = AttachmentManager.getAttMessageId(body) + AttachmentManager.getAttMessageExtension(body);
		try {
			// The picked PNG is sent as type 0, the same type as the received PNG above.
			assertEquals(0, AttachmentManager.getAttMessageType(body));
			assertNotNull(mPhone.find("messages_list_row_attachment_view"));
		} finally {
			removeAttachments(name);
		}
	}

	/** A file shared into the app after Quit waits for the registration and is sent to the picked number as an attachment. */
	@Test
	public void sharedFileWaitsForRegistrationAndGoesToThePickedNumber() throws Exception {
		mPhone.addContact("Ann", "601234568");
		// With registration refused and the app quit, a shared file has to wait for registration.
		ShadowPJSIPWrapper.registers(403);
		mPhone.act("menu dialer_menu_quit");
		assertTrue(mPhone.act("share file://" + png().getPath()).contains("\"Waiting for registration\""));
		ShadowPJSIPWrapper.registers(200);
		// Registration then succeeds, and the app moves on to picking a recipient.
		VippieApplication.register();
		mPhone.settle();
		// Picking the contact sends the waiting file to that number.
		mPhone.act("item contacts_list_contacts 0");
		String sent = farEndGot("]~[ATT T:");
		String body = sent.substring(sent.indexOf("~[ATT"));
		try {
			assertEquals(MessagesActivityAttachmentsCalling.class, mPhone.top().getClass());
			assertNotNull(mPhone.find("messages_list_row_attachment_view"));
		} finally {
			removeAttachments(AttachmentManager.getAttMessageId(body) + AttachmentManager.getAttMessageExtension(body));
		}
	}
}
