/*
 * Reruns the city search on each text change and rebinds the result list. It empties the shared
 * results, asks MapDataSource for cities matching the trimmed text, copies the matches into
 * results and sets a fresh SearchListAdapter on the list view. It also removes the field's left
 * icon and records the current text length on the main activity.
 */
package org.prirerel.mapyourtown;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import app.geosearch.AddressLevel;
import app.geosearch.ListMode;
import app.geosearch.MapDataSource;
import app.geosearch.SearchListAdapter;
import app.geosearch.SearchResult;

import java.util.ArrayList;

class CitySearchTextWatcher implements TextWatcher {
	/**
	 * Raw list handed in by the caller; each change refills it in place rather than replacing it.
	 */
	final ArrayList results;
	final SearchButtonClickListener buttonListener;
	final ListView resultList;
	final EditText searchField;

	CitySearchTextWatcher(SearchButtonClickListener buttonListener, EditText searchField, ArrayList results, ListView resultList) {
		this.buttonListener = buttonListener;
		this.searchField = searchField;
		this.results = results;
		this.resultList = resultList;
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		buttonListener.optionListener.mainActivity.searchTextLength = searchField.getText().length();
		results.clear();
		ArrayList<SearchResult> matches = null;

		// Full search from two characters on, otherwise search by the first letter only
		if (searchField.getText().toString().length()>= 2) {
			// The length check counts the untrimmed text, so a letter plus a trailing space, e.g.
			// "a ", still takes this All branch while the query sent is just "a".
			matches = MapDataSource.searchAddresses(buttonListener.optionListener.mainActivity, buttonListener.optionListener.mainActivity.getMapDirectory(),
				buttonListener.optionListener.mainActivity.searchMap.kind, AddressLevel.City, ListMode.All, buttonListener.optionListener.mainActivity.mapLanguage,
				0L, searchField.getText().toString().trim());
		} else
		{
			matches = MapDataSource.searchAddresses(buttonListener.optionListener.mainActivity, buttonListener.optionListener.mainActivity.getMapDirectory(),
				buttonListener.optionListener.mainActivity.searchMap.kind, AddressLevel.City, ListMode.ByOneLetter, buttonListener.optionListener.mainActivity.mapLanguage,
				0L, searchField.getText().toString().trim());
		}
		for (int i = 0; i<matches.size(); i++) {
			results.add(matches.get(i));
		}
		matches.clear();
		resultList.setAdapter(new SearchListAdapter(buttonListener.optionListener.mainActivity, results));
 }

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	public void afterTextChanged(Editable s) {

	}
}
