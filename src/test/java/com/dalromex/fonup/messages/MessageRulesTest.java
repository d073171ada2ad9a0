/*
 * Checks the rules behind message bodies without driving any screen: escaping of typed text so it
 * is not read as a command, HTML formatting with links and emoticons, the confirmation tags
 * framing a body, the repository's matching of confirmations by id, attachment command fields and
 * address dispatch by scheme. Only the repository test starts the phone, because the repository
 * needs the running app.
 */
package com.dalromex.fonup.messages;

import android.graphics.drawable.Drawable;

import com.dalromex.fonup.features.attachment.AttachmentManager;
import com.jalvatra.messages.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

import phone.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

	@Test
	public void typedTextIsEscapedOnlyWhereItWouldReadAsACommand() {
		for (String text : new String[] { "hello ~[ x", "~[LOC J:'{}']", "\\~[ATT", "\\\\" }) {
			// Each text, backslashes included, comes back unchanged after escaping and unescaping.
			assertEquals(text, MessageBodyEscapingHelper.unescape(MessageBodyEscapingHelper.escape(text)));
		}
		// "~[" in the middle of a text is left as it is, since only a leading one reads as a
		// command.
		assertEquals("hello ~[ x", MessageBodyEscapingHelper.escape("hello ~[ x"));
		// A leading command gets a backslash in front, so isSpecialMessage no longer treats it as
		// one.
		assertEquals("\\~[LOC J:'{}']", MessageBodyEscapingHelper.escape("~[LOC J:'{}']"));
		assertFalse(SpecialMessage.isSpecialMessage(MessageBodyEscapingHelper.escape("~[LOC J:'{}']")));
		assertTrue(SpecialMessage.isSpecialMessage("~[VM I:'7' F:'601']"));
		// A "~[" after other text is not a special message.
		assertFalse(SpecialMessage.isSpecialMessage("hi ~["));
	}

	@Test
	public void textIsFormattedAsHtmlWithLinksAndEmoticons() {
		assertEquals("a&lt;b <img src=\":)\"/><br/><a href=\"http://www.x.pl\">www.x.pl</a> &amp; "
				+ "<a href=\"https://y.pl/?a=1&amp;b=2\">https://y.pl/?a=1&amp;b=2</a>",
				MessageHtmlFormater.formatAsHtml("a<b :)\nwww.x.pl & https://y.pl/?a=1&b=2"));
		EmotIconsImageGetter getter = new EmotIconsImageGetter(RuntimeEnvironment.getApplication());
		Drawable smile = getter.getDrawable(":)");
		// A known emoticon yields a drawable with bounds already set, so it can be drawn inline.
		assertTrue(smile.getBounds().width() > 0);
		// Any source that is not a known emoticon gives null.
		assertNull(getter.getDrawable("http://x.pl/a.png"));
	}

	@Test
	public void confirmationTagsFrameTheBody() {
		AndroidMessage out = AndroidMessage.createNewOutgoing(0, "Ann", "601", "hi", "t1");
		// The outgoing message's confirmation id is put before the body, as it is sent.
		String wire = out.getVippieConfirmationId() + "hi";
		assertEquals("t1", Message.getVippieIDId(wire));
		// An outgoing message carries an id tag but no confirmation tag.
		assertEquals("", Message.getVippieConfId(wire));
		assertEquals("hi", Message.trimConfirmationMark(wire));
		// The reply to an incoming message carries the same id, this time as a confirmation tag.
		String answer = Message.createOnIncomingMessageConfirmationId("t1");
		assertEquals("t1", Message.getVippieConfId(answer));
		assertEquals("", Message.getVippieIDId("hi"));
		// A body without tags gives an empty id and is returned unchanged.
		assertEquals("hi", Message.trimConfirmationMark("hi"));
	}

	@Test
	public void confirmationsAreMatchedById() {
		Phone.start();
		MessagesRepository repo = MessagesRepository.getInstance();
		repo.add(AndroidMessage.createNewOutgoing(0, "Ann", "601", "one", "t1"), true);
		repo.add(AndroidMessage.createNewOutgoing(0, "Ann", "601", "two", "t2"), true);
		repo.add(AndroidMessage.createNewOutgoing(0, "Ann", "601", "three", "t3"), true);
		// The ids select which message each call changes: t2 is delivered and sent, t3 fails, and
		// t1 gets nothing.
		repo.confirmMessageDelivered("t2");
		repo.confirmMesssageSent("sip:601@sip.example", "t2", true);
		repo.confirmMesssageSent("sip:601@sip.example", "t3", false);
		Vector<Message> messages = repo.fetch("601");
		// fetch lists the oldest first, so index 0 is t1, which is still waiting.
		assertTrue(repo.isWaitingForConfirmation(messages.get(0)));
		assertTrue(messages.get(1).isDelivered());
		// A failed send is neither sent nor still waiting.
		assertFalse(messages.get(2).isSent() || repo.isWaitingForConfirmation(messages.get(2)));
		// The thread shows the body of its last message.
		assertEquals("three", repo.fetchThreads().get(0).getBody());
	}

	@Test
	public void attachmentBodiesNameTypeIdAndExtension() {
		String body = "~[ATT T:'2' I:'1001' E:'.mp3']";
		// Type and extension are read as given, and the id comes back as a Long.
		assertEquals(2, AttachmentManager.getAttMessageType(body));
		assertEquals(Long.valueOf(1001), AttachmentManager.getAttMessageId(body));
		assertEquals(".mp3", AttachmentManager.getAttMessageExtension(body));
		// A command that does not start the body is not parsed, and the type comes back as -1.
		assertEquals(-1, AttachmentManager.getAttMessageType("x ~[ATT T:'2' I:'1' E:'.mp3']"));
	}

	@Test
	public void addressesAreDispatchedByScheme() {
		final StringBuilder seen = new StringBuilder();
		IAddressHandler handler = new IAddressHandler() {
			public void handleAsSipAddress(String address) {
				seen.append("sip ");
			}

			public void handleAsXmppAddress(String address) {
				seen.append("xmpp ");
			}

			public void handleUnresolvedAddress(String address) {
				seen.append("none ");
			}
		};
		AddressHandleDispatcher dispatcher = new AddressHandleDispatcher();
		// A display name around a sip: URI still counts as SIP; a bare number matches neither
		// scheme and goes to the unresolved handler.
		dispatcher.dispatch("\"Ann\" <sip:601@sip.example>", handler);
		dispatcher.dispatch("xmpp:ann@jabber.org", handler);
		dispatcher.dispatch("601", handler);
		assertEquals("sip xmpp none ", seen.toString());
	}
}
