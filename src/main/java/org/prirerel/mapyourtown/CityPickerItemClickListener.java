package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import app.geosearch.SearchResult;

import java.util.ArrayList;

import resources.ResourceHelper;

 class CityPickerItemClickListener implements AdapterView.OnItemClickListener {

     final SearchButtonClickListener opener;

     final ArrayList<SearchResult> list;

	 CityPickerItemClickListener(final SearchButtonClickListener opener, final ArrayList<SearchResult> list) {
	     this.opener = opener;
	     this.list   = list;
	 }

	 @Override
	 public void onItemClick(final AdapterView<?> parent, final View itemView, final int position, final long id) {

     // The flag is cleared before dismissing, so the dialog can be shown again.
     this.opener.optionListener.activity.cityDialogShowing = false;

     this.opener.optionListener.activity.cityDialog.dismiss();

     final SearchResult city = this.list.get(position);
     // The chosen entry is stored as selectedCity, and its name goes on cityButton.
     this.opener.optionListener.activity.selectedCity = city;

     this.opener.cityButton.setText(city.name);
     // The street button is enabled and turned white unconditionally, with no check for streets.
     this.opener.streetButton.setEnabled(true);

     try {
         this.opener.streetButton.setTextColor(this.opener.optionListener.activity.getResources().getColor(
                 ResourceHelper.getColorId("white")));
     } catch (ResourceHelper.ResourceNotFoundException resourceNotFound) {
         resourceNotFound.printStackTrace();
     }

     // The to-map button is made visible once an entry is picked.
     this.opener.toMapButton.setVisibility(Button.VISIBLE);

     // Clears the list that the adapter and any text watcher also hold.
     this.list.clear();
	 }

 }
