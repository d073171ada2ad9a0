/*
 * Checks that SipCommand.parse splits a raw SIP request into its request line, headers and body,
 * and that a header's quoted parameters can be read as text or as numbers.
 */
package com.dalromex.fonup.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SipCommandTest {

	/** Request line, headers by exact name (a repeated one replaces the first), body, quoted parameters. */
	@Test
	public void parsesRequestLineHeadersBodyAndParameters() {
		SipCommand command = SipCommand.parse("MESSAGE sip:4870@sip.example SIP/2.0\r\nTo: <sip:4870@sip.example>\r\n"
				+ "Authorization: Digest realm=\"sip.example\", nonce=\"abc\", nc=\"7\"\r\nTo: second\r\nno header line\r\n\r\nhello\r\nthere");
		assertEquals("MESSAGE sip:4870@sip.example SIP/2.0", command.getRequestLine());
		// A repeated header replaces the earlier value rather than adding to it.
		assertEquals("second", command.getHeaderValue("To"));
		// The body keeps its own line break; only the first blank line separates it from the
		// headers.
		assertEquals("hello\r\nthere", command.getBody());
		SipCommand.Header auth = new SipCommand.Header("Authorization", command.getHeaderValue("Authorization"));
		assertEquals("sip.example", auth.getHeaderParam("realm"));
		// The quotes around a value are stripped, so "7" reads as the int 7; a parameter that is
		// absent gives null.
		assertEquals(7, auth.getHeaderParamAsInt("nc"));
		assertNull(auth.getHeaderParam("opaque"));
	}
}
