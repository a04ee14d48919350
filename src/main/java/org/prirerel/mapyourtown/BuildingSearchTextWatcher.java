/*
 * Refilters the building picker on every text change. It hides the search icon, stores the text
 * length on the activity and asks MapDataSource for the houses of selectedStreet that match the
 * trimmed text in ByOneLetter mode. It then copies them into the shared list and sets a new
 * SearchListAdapter on the ListView. Only onTextChanged does any work; the other two callbacks are
 * empty.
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

/**
 * BuildingPickerOpener creates one watcher per dialog, with that dialog's field, list and
 * ListView.
 */
class BuildingSearchTextWatcher implements TextWatcher {

    final BuildingPickerOpener opener;

    final EditText searchField;

    final ArrayList<SearchResult> list;

    final ListView resultsView;

    BuildingSearchTextWatcher(final BuildingPickerOpener opener, final EditText searchField, final ArrayList<SearchResult> list, final ListView resultsView) {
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
        // Drops the search icon once typing starts.
        this.searchField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // searchTextLength counts the untrimmed text, so "  12" stores 4 while the query sent is
        // "12".
        this.opener.owner.activity.searchTextLength = this.searchField.getText().length();
        // The list is refilled in place because the item click listener indexes into this same
        // instance. A new list would leave positions pointing at the old entries.
        this.list.clear();

        // Lists the houses of the selected street by one letter, whatever the text length, so
        // selectedStreet must not be null. The query is trimmed, so surrounding spaces do not
        // change the results.
        final ArrayList<SearchResult> houses = MapDataSource
                .searchAddresses(this.opener.owner.activity,
                                 this.opener.owner.activity.getMapDirectory(),
                                 this.opener.owner.activity.searchMap.kind,
                                 AddressLevel.House,
                                 ListMode.ByOneLetter,
                                 this.opener.owner.activity.mapLanguage,
                                 this.opener.owner.activity.selectedStreet.id,
                                 this.searchField.getText().toString().trim());

        // The entries are copied into list so it stays the same object the click listener holds;
        // houses only carries the new results.
        for (int i = 0; i < houses.size(); i++) {
            this.list.add(houses.get(i));
        }

        // Clearing houses does not touch list, which already holds its own references to the
        // entries.
        houses.clear();

        // A new adapter is set each time so the refilled list is shown.
        this.resultsView.setAdapter(new SearchListAdapter(this.opener.owner.activity, this.list));
    }
}
