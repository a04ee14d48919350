/*
 * Handles a tap on a street in the picker. It clears the street-dialog flag and dismisses the
 * dialog, stores the entry as selectedStreet and shows its name on the street button.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import app.geosearch.MapDataSource;
import app.geosearch.SearchResult;

import resources.ResourceHelper;

import java.util.ArrayList;

 class StreetPickerItemClickListener implements AdapterView.OnItemClickListener {

     final StreetPickerOpener opener;

     final ArrayList<SearchResult> list;

	 StreetPickerItemClickListener(final StreetPickerOpener opener, final ArrayList<SearchResult> list) {
	     this.opener = opener;
	     this.list   = list;
	 }

	 @Override
	 public void onItemClick(final AdapterView<?> parent, final View itemView, final int position, final long id) {

     this.opener.owner.activity.streetDialogShowing = false;

     this.opener.owner.activity.streetDialog.dismiss();

     final SearchResult street = this.list.get(position);
     this.opener.owner.activity.selectedStreet = street;

     this.opener.streetButton.setText(street.name);

     // The building button is enabled and turned white only when the map data has buildings for
     // this street's id. Otherwise it keeps whatever state it already had.
     if (MapDataSource.hasBuildings(this.opener.owner.activity.getMapDirectory(), this.opener.owner.activity.searchMap.kind,
                                    this.opener.owner.activity.selectedStreet.id)) {
         this.opener.buildingButton.setEnabled(true);
         try {
             this.opener.buildingButton.setTextColor(this.opener.owner.activity.getResources().getColor(
                     ResourceHelper.getColorId("white")));
         } catch (ResourceHelper.ResourceNotFoundException resourceNotFound) {
             resourceNotFound.printStackTrace();
         }
     }

     // The to-map button is made visible whether or not the street has buildings.
     this.opener.toMapButton.setVisibility(Button.VISIBLE);

     // Emptied last, because position indexes into this list. It is the same list object that the
     // opener built and that the search watcher refills.
     this.list.clear();
	 }

 }
