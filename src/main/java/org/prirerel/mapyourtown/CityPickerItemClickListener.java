package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import app.geosearch.SearchResult;

import java.util.ArrayList;

 class CityPickerItemClickListener implements AdapterView.OnItemClickListener {

     final CityPickerOpener opener;

     final ArrayList<SearchResult> list;

	 CityPickerItemClickListener(final CityPickerOpener opener, final ArrayList<SearchResult> list) {
	     this.opener = opener;
	     this.list   = list;
	 }

	 @Override
	 public void onItemClick(final AdapterView<?> parent, final View itemView, final int position, final long id) {

     // The flag is cleared before dismissing, so the opener can show the dialog again.
     this.opener.owner.activity.buildingDialogShowing = false;

     this.opener.owner.activity.buildingDialog.dismiss();

     final SearchResult city = this.list.get(position);
     // The chosen entry is stored as selectedBuilding and its name goes on cityButton.
     this.opener.owner.activity.selectedBuilding = city;

     this.opener.cityButton.setText(city.name);
     this.opener.streetButton.setVisibility(Button.VISIBLE);

     // Clears the list that the adapter and the text watcher also hold.
     this.list.clear();
	 }

 }
