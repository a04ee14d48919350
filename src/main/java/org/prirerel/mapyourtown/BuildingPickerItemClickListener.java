/*
 * Handles a tap on a building in the picker list. It clears the dialog-showing flag and dismisses
 * the dialog, then records the chosen entry on the activity. It labels the building button with
 * that entry's name, shows the to-map button, and finally empties the result list it was given.
 */
package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import app.geosearch.SearchResult;

import java.util.ArrayList;

 class BuildingPickerItemClickListener implements AdapterView.OnItemClickListener {

     final BuildingPickerOpener opener;

     final ArrayList<SearchResult> list;

	 BuildingPickerItemClickListener(final BuildingPickerOpener opener, final ArrayList<SearchResult> list) {
	     this.opener = opener;
	     this.list   = list;
	 }

	 @Override
	 public void onItemClick(final AdapterView<?> parent, final View itemView, final int position, final long id) {

     this.opener.owner.activity.buildingDialogShowing = false;

     this.opener.owner.activity.buildingDialog.dismiss();

     final SearchResult building = this.list.get(position);
     // The chosen entry is stored as selectedBuilding and its name goes on buildingButton.
     this.opener.owner.activity.selectedBuilding = building;

     this.opener.buildingButton.setText(building.name);
     this.opener.toMapButton.setVisibility(Button.VISIBLE);

     // The list is cleared only after the get above, because position indexes into this same list.
     this.list.clear();
	 }

 }
