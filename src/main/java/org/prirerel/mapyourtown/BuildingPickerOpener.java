/*
 * Builds the house picker dialog on each tap of the building button: a search field above a
 * ListView in a vertical LinearLayout, filled by MapDataSource with the houses of the activity's
 * selectedStreet. All shared state is reached through owner.activity: the buildingDialogShowing
 * flag, the map directory, searchMap.kind, mapLanguage and selectedStreet. The one result list
 * goes to the adapter, to BuildingPickerItemClickListener and to BuildingSearchTextWatcher, which
 * refills it as the user types. The cancel, negative and item listeners each get this opener, so
 * they reach the same state.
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
 * Opens a dialog that lists the houses of the selected street, with a field to filter them. It
 * requires selectedStreet to be set.
 */
class BuildingPickerOpener implements View.OnClickListener {

    /**
     * The address search dialog this picker belongs to. Its activity field carries all the state
     * the picker reads and writes.
     */
    final MainActivity.AddressSearchDialog owner;

    final Button  buildingButton;

    final Button  toMapButton;

    /**
     * @param buildingButton the button that shows the chosen entry.
     * @param toMapButton the button that is shown once an entry is chosen.
     */
    BuildingPickerOpener(final MainActivity.AddressSearchDialog owner, final Button buildingButton, final Button toMapButton) {
        this.owner          = owner;
        this.buildingButton = buildingButton;
        this.toMapButton    = toMapButton;
    }

    @Override
    public void onClick(final View v) {
        // The flag stops repeated taps from stacking dialogs. Cancel, the negative button and an
        // item click each clear it again.
        if (this.owner.activity.buildingDialogShowing) return;

        // The builder uses the activity as its context, so the dialog takes the activity's theme.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.activity);

        builder.setOnCancelListener(new BuildingPickerCancelListener(this));

        this.owner.activity.buildingDialogShowing = true;

        final EditText searchField = new EditText(this.owner.activity);

        // A style of 0 means no default style attribute; it is used when the attribute is missing.
        int style = 0;
        try {
            // getAttrId throws instead of returning 0 when the name is missing. The != 0 test only
            // guards the value, and when the catch runs, style stays 0.
            final int resourceAttrId = ResourceHelper.getAttrId("customListViewStyle");
            if (resourceAttrId != 0) {
                style = resourceAttrId;
            }
        } catch (ResourceHelper.ResourceNotFoundException resourceNotFound) {
            resourceNotFound.printStackTrace();
        }

        // In the three-argument constructor, style is the defStyleAttr: a theme attribute id, not
        // a style resource id.
        final ListView listView = new ListView(this.owner.activity, null, style);

        try {
            // The hint and the leading search icon share one try block, so if the hint string is
            // missing, the icon is not set either.
            searchField.setHint(this.owner.activity.getResources().getString(ResourceHelper.getStringId("search_building_hint")));
            searchField.setCompoundDrawablesWithIntrinsicBounds(
                    ResourceHelper.getDrawableId("discoverseed_larg1"), 0, 0, 0);
        } catch (ResourceHelper.ResourceNotFoundException resourceNotFound) {
            resourceNotFound.printStackTrace();
        }

        // Starts with the first 50 houses for an empty query. This one list instance is shared by
        // the adapter, the click listener and the text watcher, so all of them see the current
        // results.
        final ArrayList<SearchResult> list = MapDataSource.searchAddresses(this.owner.activity,
                                                                           this.owner.activity.getMapDirectory(),
                                                                           this.owner.activity.searchMap.kind,
                                                                           AddressLevel.House,
                                                                           ListMode.First50,
                                                                           this.owner.activity.mapLanguage,
                                                                           this.owner.activity.selectedStreet.id,
                                                                           "");

        // Views are added to a vertical layout in order, so the field sits above the list.
        final LinearLayout linearLayout = new LinearLayout(this.owner.activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        linearLayout.addView(searchField);
        linearLayout.addView(listView);

        builder.setView(linearLayout);
        // The adapter wraps the same list object that the watcher refills before it sets a new
        // adapter over it.
        listView.setAdapter(new SearchListAdapter(this.owner.activity, list));

        listView.setOnItemClickListener(new BuildingPickerItemClickListener(this, list));
        // The watcher refills the list on every keystroke, and a pick indexes into that refilled
        // list.
        searchField.addTextChangedListener(new BuildingSearchTextWatcher(this, searchField, list, listView));

        // cancel stays null when the string resource is missing, and that null is passed as the
        // button text.
        String cancel = null;
        try {
            cancel = this.owner.activity.getResources().getString(ResourceHelper.getStringId("cancel"));
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        builder.setNegativeButton(cancel, new BuildingPickerNegativeListener(this));

        // Kept on the activity so the item click listener can dismiss it.
        this.owner.activity.buildingDialog = builder.show();
    }
}
