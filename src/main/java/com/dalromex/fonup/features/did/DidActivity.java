/*
 * Screen that lists the account's DID numbers in a plain ListView. onCreate starts a
 * DidOfferProvider request. The provider calls back on a worker thread, so each result is posted
 * through a Handler to the main thread before the adapter is changed or a toast is shown. Only the
 * numbers-list and communication-error callbacks do anything.
 */
package com.dalromex.fonup.features.did;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dalromex.fonup.R;
import com.dalromex.fonup.VippieActivity;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Lists the DID numbers of the user's account.
 */
public class DidActivity extends VippieActivity {

	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run there.
	 */
	private Handler mHandler = new Handler();
	private ArrayAdapter<String> mNumbersAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView numbers = new ListView(this);
		mNumbersAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		numbers.setAdapter(mNumbersAdapter);
		setContentView(numbers);
		new DidOfferProvider(this, new IDidOfferProvider() {

			@Override
			public void onRequestStart() {
			}

			@Override
			public void onRequestEnd() {
			}

			@Override
			public void onRemoveResponse(String removeCode) {
			}

			@Override
			public void onNumbersList(final ArrayList<DidNumber> list) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (DidNumber didNumber : list) {
							// Numbers are appended in the order the server sent them, and each add
							// notifies the list.
							mNumbersAdapter.add(didNumber.number);
						}
					}
				});
			}

			@Override
			public void onCommunicationError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(DidActivity.this, R.string.registration_problem_with_internet_connection, Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onCountryList(TreeMap<String, CountryOffer[]> countryList) {
			}

			@Override
			public void onBuyResponse(DidNumber number) {
			}

			@Override
			public void onBuyErrorUnknown() {
			}

			@Override
			public void onBuyErrorNoFounds() {
			}

			@Override
			public void onAreaList(ArrayList<AreaOffer> areaList) {
			}
		}).getNumbers();
	}
}
