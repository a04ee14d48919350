/*
 * Refreshes the street picker as the user types. Each change empties the shared list, queries
 * streets of selectedCity with the trimmed text and copies the results in. It then tags names
 * whose kind differs and binds a new SearchListAdapter. Only onTextChanged does any work; the
 * other two callbacks are empty.
 */
package org.prirerel.mapyourtown;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import app.geosearch.AddressLevel;
import app.geosearch.MapDataSource;
import app.geosearch.ListMode;
import app.geosearch.SearchListAdapter;
import app.geosearch.SearchResult;

import java.util.ArrayList;

class StreetSearchTextWatcher implements TextWatcher {

    final StreetPickerOpener opener;

    final EditText searchField;

    /**
     * The same list object the opener's adapter and item listener use. It is refilled in place,
     * which keeps the item listener's positions matching what is shown.
     */
    final ArrayList<SearchResult> list;

    final ListView resultsView;

	 StreetSearchTextWatcher(final StreetPickerOpener opener, final EditText searchField, final ArrayList<SearchResult> list, final ListView resultsView) {
	     this.opener      = opener;
         this.searchField = searchField;
         this.list        = list;
         this.resultsView = resultsView;
	 }

    @Override
    public void afterTextChanged(final Editable editable) {
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

	 @Override
	 public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {

     // Drops the search icon that the opener set as the left drawable once typing starts.
     this.searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
     this.opener.owner.activity.searchTextLength = this.searchField.getText().length();
     this.list.clear();

     // from two letters on, search all streets, else only by the first letter
     final ArrayList<SearchResult> street;
     // Two or more characters, counted before trimming, use ListMode.All. Shorter text, including
     // an empty field after deleting everything, uses ByOneLetter.
     if (this.searchField.getText().toString().length() >= 2) {
         street = MapDataSource
                 .searchAddresses(this.opener.owner.activity,
                                  this.opener.owner.activity.getMapDirectory(),
                                  this.opener.owner.activity.searchMap.kind,
                                  AddressLevel.Street,
                                  ListMode.All,
                                  this.opener.owner.activity.mapLanguage,
                                  this.opener.owner.activity.selectedCity.id,
                                  this.searchField.getText().toString().trim());
     }
     else {
         street = MapDataSource
                 .searchAddresses(this.opener.owner.activity,
                                  this.opener.owner.activity.getMapDirectory(),
                                  this.opener.owner.activity.searchMap.kind,
                                  AddressLevel.Street,
                                  ListMode.ByOneLetter,
                                  this.opener.owner.activity.mapLanguage,
                                  this.opener.owner.activity.selectedCity.id,
                                  this.searchField.getText().toString().trim());
     }

     // The results are copied element by element into the field list, then the returned list is
     // cleared. The field list keeps the same objects.
     for (int i = 0; i < street.size(); i++) {
         this.list.add(street.get(i));
     }

     street.clear();

     // Same suffix rule as in the opener, e.g. kind "Oldtown" turns "Main St" into "Main St
     // (Oldtown)". An empty kind, or one equal to the city name, leaves the name as it is.
     for (final SearchResult result : this.list) {
         if (!result.kind.equals(this.opener.owner.activity.selectedCity.name) && result.kind.length() > 0) {
             result.name = result.name + " (" + result.kind + ")";
         }
     }

     this.resultsView.setAdapter(new SearchListAdapter(this.opener.owner.activity, this.list));
	 }
}
