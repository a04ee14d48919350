package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import app.geosearch.SearchResult;

import java.util.ArrayList;

import resources.ResourceHelper;

 class BuildingPickerItemClickListener implements AdapterView.OnItemClickListener {

     final BuildingPickerOpener opener;

     final ArrayList<SearchResult> list;

	 BuildingPickerItemClickListener(final BuildingPickerOpener opener, final ArrayList<SearchResult> list) {
	     this.opener = opener;
	     this.list   = list;
	 }

	 @Override
	 public void onItemClick(final AdapterView<?> parent, final View itemView, final int position, final long id) {

     // The flag is cleared before dismissing, so the dialog can be shown again.
     this.opener.owner.activity.cityDialogShowing = false;

     this.opener.owner.activity.cityDialog.dismiss();

     final SearchResult building = this.list.get(position);
     // The chosen entry is stored as selectedCity, and its name goes on streetButton.
     this.opener.owner.activity.selectedCity = building;

     this.opener.streetButton.setText(building.name);
     // Enabled and turned white unconditionally, with no check for buildings.
     this.opener.buildingButton.setEnabled(true);

     try {
         this.opener.buildingButton.setTextColor(this.opener.owner.activity.getResources().getColor(
                 ResourceHelper.getColorId("white")));
     } catch (ResourceHelper.ResourceNotFoundException resourceNotFound) {
         resourceNotFound.printStackTrace();
     }

     // The building picker is made visible once an entry is picked.
     this.opener.buildingPicker.setVisibility(Button.VISIBLE);

     // Clears the list that the adapter and any text watcher also hold.
     this.list.clear();
	 }

 }
