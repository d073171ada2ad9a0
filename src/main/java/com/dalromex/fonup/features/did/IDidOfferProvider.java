/*
 * Callbacks for DidOfferProvider. getNumbers drives only onRequestStart, onNumbersList,
 * onCommunicationError and onRequestEnd, and implementers must switch to the UI thread themselves.
 */
package com.dalromex.fonup.features.did;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Results of DidOfferProvider requests, delivered on its worker thread.
 */
public interface IDidOfferProvider {

	void onRequestStart();

	void onRequestEnd();

	void onRemoveResponse(String removeCode);

	void onNumbersList(ArrayList<DidNumber> list);

	void onCommunicationError();

	void onCountryList(TreeMap<String, CountryOffer[]> countryList);

	void onBuyResponse(DidNumber number);

	void onBuyErrorUnknown();

	void onBuyErrorNoFounds();

	void onAreaList(ArrayList<AreaOffer> areaList);
}
