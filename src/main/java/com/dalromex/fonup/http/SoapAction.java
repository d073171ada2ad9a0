/*
 * Builds a parameterless SOAP 1.1 call to the recharge service: subclasses name the method and
 * parse the reply text. SoapRequestAsyncTask takes the URL, the SOAPAction header and the envelope
 * from here and posts them. A caller then hands the returned body to parseResponse.
 * ChargeAmountsSoapAction turns that body into a RechargeAmount array.
 */
package com.dalromex.fonup.http;

import android.util.Xml;

import com.dalromex.fonup.features.recharge.RechargeAmount;
import com.dalromex.fonup.util.VersionManager;
import com.jalvatra.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP 1.1 request without parameters and the parser of its answer.
 */
public abstract class SoapAction {

	private static final String NAMESPACE = "http://api.example/";
	/**
	 * Fixed when the class loads, from VersionManager; every action uses the same endpoint.
	 */
	private static final String URL = VersionManager.VIPPIE_WEB_SERVER + "/recharge.asmx";

	protected abstract String getMethodName();

	public abstract Object parseResponse(String response);

	String getUrl() {
		return URL;
	}

	/**
	 * Namespace plus method name, sent by SoapRequestAsyncTask as the SOAPAction header.
	 */
	String getSoapAction() {
		return NAMESPACE + getMethodName();
	}

	/**
	 * The method element is empty and self-closing because these calls carry no arguments.
	 */
	String getEnvelope() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<" + getMethodName() + " xmlns=\"" + NAMESPACE + "\"/>"
				+ "</soap:Body></soap:Envelope>";
	}

	/**
	 * Reads the recharge offers: ChargeAmount elements with an Amount (empty for a
	 * description-only product) and a Description.
	 */
	public static class ChargeAmountsSoapAction extends SoapAction {

		@Override
		protected String getMethodName() {
			return "GetChargeAmounts";
		}

		@Override
		public Object parseResponse(String response) {
			List<RechargeAmount> amounts = new ArrayList<RechargeAmount>();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(response));
				// tag holds the name of the innermost open element, so each text event can be
				// matched to Amount or Description. It is cleared on every end tag, so whitespace
				// between elements matches neither.
				String tag = null;
				String amount = null;
				String description = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						tag = parser.getName();
						if ("ChargeAmount".equals(tag)) {
							// Resetting on each ChargeAmount keeps the previous offer's values
							// from carrying over.
							amount = null;
							description = null;
						}
					} else if (event == XmlPullParser.TEXT) {
						if ("Amount".equals(tag)) {
							amount = parser.getText().trim();
						} else if ("Description".equals(tag)) {
							// Description is kept untrimmed, unlike Amount.
							description = parser.getText();
						}
					} else if (event == XmlPullParser.END_TAG) {
						if ("ChargeAmount".equals(parser.getName())) {
							// A missing or blank Amount gives a null value; "12.5" gives 12.5. A
							// non-numeric Amount throws, which ends parsing at the catch.
							Double value = amount == null || amount.length() == 0 ? null : Double.valueOf(amount);
							amounts.add(new RechargeAmount(value, description));
						}
						tag = null;
					}
				}
			} catch (Exception e) {
				// On any parse error the offers read so far are still returned.
				Log.e("ChargeAmountsSoapAction: bad response", e);
			}
			// The array is empty when nothing was parsed.
			return amounts.toArray(new RechargeAmount[amounts.size()]);
		}
	}
}
