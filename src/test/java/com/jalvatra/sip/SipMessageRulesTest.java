/*
 * Checks two SIP text readers: the count of new voice messages taken from a message-waiting
 * notification body, and the sender's display name and XML body taken from an INFO request.
 */
package com.jalvatra.sip;

import com.dalromex.fonup.sip.SipMessagesManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SipMessageRulesTest {

	@Test
	public void mwiCountsTheNewVoiceMessages() {
		AbstractSipMwiManager mwi = new AbstractSipMwiManager() {
		};
		// Expects the first figure of "2/5 (1/0)", which is 2; a body with no Voice-Message line,
		// or a null body, gives 0.
		assertEquals(2, mwi.onMwiNotify("Messages-Waiting: yes\r\nMessage-Account: sip:300400@sip.example\r\nVoice-Message: 2/5 (1/0)\r\n"));
		assertEquals(0, mwi.onMwiNotify("Messages-Waiting: no\r\nVoice-Message: 0/5 (0/0)\r\n"));
		assertEquals(0, mwi.onMwiNotify("Messages-Waiting: no\r\n"));
		assertEquals(0, mwi.onMwiNotify(null));
	}

	@Test
	public void infoBodyGivesTheSenderAndTheXml() {
		String info = "INFO sip:601@sip.example SIP/2.0\r\nFrom: \"Ann\" <sip:602@sip.example>;tag=1\r\n\r\n"
				+ "<?xml version=\"1.0\"?><info><logout id=\"x\"/></info>\r\n";
		assertEquals("Ann", SipMessagesManager.getDisplaynameFromSipInfo(info));
		assertEquals("<?xml version=\"1.0\"?><info><logout id=\"x\"/></info>", SipMessagesManager.getXmlFromSipInfo(info));
		// A request with nothing after the blank line gives an empty string, not null.
		assertEquals("", SipMessagesManager.getXmlFromSipInfo("From: \"Ann\" <sip:602@sip.example>\r\n\r\n"));
	}
}
