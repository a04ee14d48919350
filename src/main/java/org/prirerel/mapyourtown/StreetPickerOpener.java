/*
 * Opens the street picker when its button is tapped, unless one is already showing. It clears any
 * chosen building, then builds an AlertDialog with a search field above a list of the selected
 * city's streets. Three helpers share one result list: StreetPickerItemClickListener stores the
 * pick, and StreetSearchTextWatcher refills the list as the user types. streetDialogShowing is set
 * before the dialog is shown, and the pick, cancel and negative-button paths clear it.
 */
package org.prirerel.mapyourtown;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.geosearch.AddressLevel;
import app.geosearch.MapDataSource;
import app.geosearch.ListMode;
import app.geosearch.SearchListAdapter;
import app.geosearch.SearchResult;

import java.util.ArrayList;

import resources.ResourceHelper;

/**
 *
 * Shows a dialog to search and choose a street of the selected city.
 */
class StreetPickerOpener implements View.OnClickListener {

    final MainActivity.AddressSearchDialog owner;

    final Button  buildingButton;

    final Button  streetButton;

    final Button  toMapButton;

    /**
     * @param buildingButton the button to reset the building.
     * @param streetButton the button that shows the chosen street.
     * @param toMapButton the button that is shown once a street is chosen.
     */
    StreetPickerOpener(final MainActivity.AddressSearchDialog owner, final Button buildingButton, final Button streetButton,
                       final Button toMapButton) {
        this.owner          = owner;
        this.buildingButton = buildingButton;
        this.streetButton   = streetButton;
        this.toMapButton    = toMapButton;
    }

    @Override
    public void onClick(final View v) {
        // Guards against a second dialog: the flag stays true until a pick, a cancel or the cancel
        // button clears it.
        if (this.owner.activity.streetDialogShowing) return;

        // The building is cleared as soon as the picker opens, even if the user then cancels
        // without picking a street.
        this.owner.activity.selectedBuilding = null;  //set building to null

        try {
            this.buildingButton.setText(ResourceHelper.getStringId("choose_building"));
        } catch (ResourceHelper.ResourceNotFoundException resourceNotFound) {
            resourceNotFound.printStackTrace();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.activity);

        builder.setOnCancelListener(new StreetPickerCancelListener(this));

        this.owner.activity.streetDialogShowing = true;

        final EditText searchField = new EditText(this.owner.activity);

        // If the lookup fails or returns 0, the value stays 0 and no style attribute is passed to
        // the ListView.
        int style = 0;
        try {
            final int resourceAttrId = ResourceHelper.getAttrId("customListViewStyle");
            if (resourceAttrId != 0) {
                style = resourceAttrId;
            }
        } catch (ResourceHelper.ResourceNotFoundException resourceNotFound) {
            resourceNotFound.printStackTrace();
        }

        final ListView listView = new ListView(this.owner.activity, null, style);

        try {
            searchField.setHint(this.owner.activity.getResources().getString(ResourceHelper.getStringId("search_street_hint")));
            searchField.setCompoundDrawablesWithIntrinsicBounds(
                    ResourceHelper.getDrawableId("discoverseed_larg1"), 0, 0, 0);
        } catch (ResourceHelper.ResourceNotFoundException resourceNotFound) {
            resourceNotFound.printStackTrace();
        }

        // The first list asks for up to the first 50 streets of selectedCity with an empty query.
        // selectedCity must be non-null here, since its id is read directly.
        final ArrayList<SearchResult> list = MapDataSource.searchAddresses(
                this.owner.activity, this.owner.activity.getMapDirectory(),
                this.owner.activity.searchMap.kind,
                AddressLevel.Street,
                ListMode.First50,
                this.owner.activity.mapLanguage,
                this.owner.activity.selectedCity.id,
                "");

        // A street whose kind is non-empty and differs from the city name gets the kind appended,
        // e.g. "Main St" with kind "Oldtown" becomes "Main St (Oldtown)".
        for (final SearchResult result : list) {
            if (!result.kind.equals(this.owner.activity.selectedCity.name) && result.kind.length() > 0) {
                result.name = result.name + " (" + result.kind + ")";
            }
        }
        final LinearLayout linearLayout = new LinearLayout(this.owner.activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        linearLayout.addView(searchField);
        linearLayout.addView(listView);

        builder.setView(linearLayout);
        // The adapter, the item listener and the text watcher all receive this same list object.
        // The watcher's in-place refill is therefore what the item listener indexes into.
        listView.setAdapter(new SearchListAdapter(this.owner.activity, list));

        listView.setOnItemClickListener(new StreetPickerItemClickListener(this, list));
        searchField.addTextChangedListener(new StreetSearchTextWatcher(this, searchField, list, listView));

        String cancel = null;
        try {
            cancel = this.owner.activity.getResources().getString(ResourceHelper.getStringId("cancel"));
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        builder.setNegativeButton(cancel, new StreetPickerNegativeListener(this));

        // show() builds and displays the dialog. The result is kept on the activity so that the
        // item listener can dismiss it.
        this.owner.activity.streetDialog = builder.show();
    }
}
