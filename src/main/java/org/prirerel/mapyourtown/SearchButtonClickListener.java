/*
 * Opens the city picker from the address dialog's city button. Each click first clears the street
 * and building choices and resets their buttons. It then builds a dialog with a search field above
 * a city list loaded through MapDataSource. Item picks, typing, the cancel button and back cancels
 * each go to a helper listener that holds this object, so the helpers can reach its buttons and
 * the activity. The activity's cityDialogShowing flag stops a second picker from opening while one
 * is shown.
 */
package org.prirerel.mapyourtown;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.geosearch.ListMode;
import app.geosearch.MapDataSource;
import app.geosearch.AddressLevel;
import app.geosearch.SearchListAdapter;
import app.geosearch.SearchResult;

import java.util.ArrayList;

import resources.ResourceHelper;

class SearchButtonClickListener implements View.OnClickListener {
	final SearchOptionListener optionListener;
	final Button streetButton;
	final Button buildingButton;
	final Button cityButton;
	final Button toMapButton;

	SearchButtonClickListener(SearchOptionListener optionListener, Button streetButton, Button buildingButton, Button cityButton, Button toMapButton) {
		this.optionListener = optionListener;
		this.streetButton = streetButton;
		this.buildingButton = buildingButton;
		this.cityButton = cityButton;
		this.toMapButton = toMapButton;
	}

	public void onClick(View v) {
		// CancelClickListener clears this flag, so it must never stay true after the picker
		// closes.
		if ((optionListener.mainActivity.cityDialogShowing)) return;

		// A new city makes the old street and building meaningless. Both are cleared, and the
		// building button is disabled and greyed until a street is chosen again.
		optionListener.mainActivity.selectedStreet = null;
		try {
			streetButton.setText(ResourceHelper.getStringId("choose_street"));
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		};
		optionListener.mainActivity.selectedBuilding = null;
		buildingButton.setEnabled(false);
		try {
			buildingButton.setTextColor( optionListener.mainActivity.getResources().getColor(ResourceHelper.getColorId("button_pressed_dark")));
			buildingButton.setText(ResourceHelper.getStringId("choose_building"));
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}


		AlertDialog.Builder builder = new AlertDialog.Builder(optionListener.mainActivity);
		// Back-key or outside cancels go to CityPickerCancelListener, while the negative button
		// below goes to CancelClickListener.
		builder.setOnCancelListener(new CityPickerCancelListener(this));
		optionListener.mainActivity.cityDialogShowing = true;
		final EditText searchField = new EditText(optionListener.mainActivity);

		final ListView lv;

		// A value of 0 means no default style attribute, so if the lookup fails, a plain ListView
		// is still built.
		int customListViewStyle = 0;
		try {
			customListViewStyle = ResourceHelper.getAttrId("customListViewStyle");
		} catch (ResourceHelper.ResourceNotFoundException e2) {
			e2.printStackTrace();
		}
		lv = new ListView(optionListener.mainActivity, null, customListViewStyle);



		try {
			searchField.setHint( optionListener.mainActivity.getResources().getString(ResourceHelper.getStringId("search_city_hint")));
			searchField.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableId("discoverseed_larg1"), 0, 0, 0);
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		};
		// The list is loaded once, with an empty query and id 0L. The same list object is then
		// given to the adapter, the item listener and the text watcher, so all three work on one
		// list.
		ArrayList<SearchResult> results = MapDataSource.searchAddresses(optionListener.mainActivity, optionListener.mainActivity.getMapDirectory(),
			optionListener.mainActivity.searchMap.kind, AddressLevel.City, ListMode.First50, optionListener.mainActivity.mapLanguage, 0L, "");

		// The vertical layout puts the search field above the list, and the pair becomes the
		// dialog's custom view.
		LinearLayout linear = new LinearLayout(optionListener.mainActivity);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.addView(searchField);
		linear.addView(lv);
		builder.setView(linear);

		lv.setAdapter(new SearchListAdapter(optionListener.mainActivity, results));

		lv.setOnItemClickListener(new CityPickerItemClickListener(this, results));


		searchField.addTextChangedListener(new CitySearchTextWatcher(this, searchField, results, lv));

		// If the string lookup fails, cancel stays null and the negative button gets a null label.
		String cancel = null;
		try {
			cancel = optionListener.mainActivity.getResources().getString(ResourceHelper.getStringId("cancel"));
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
		builder.setNegativeButton(cancel, new CancelClickListener(this));
		// The open dialog is kept in cityDialog on the activity; a pick dismisses it.
		optionListener.mainActivity.cityDialog = builder.show();
	}
}
