/*
 * Handles the choice made in the top-level search menu, whose entry texts arrive as labels. For
 * the street-search entry it inflates the address dialog and finds its city, street, building,
 * cancel, map and three reset buttons. It sets each button's enabled state and colour from the
 * activity's defaultCity, topCity and selectedStreet, then attaches one listener per button, each
 * built with this object. For the POI entry it loads the POI types into the activity if needed and
 * shows them as an icon list whose picks go to PoiSelectListener. The selected city, street and
 * building all live in MainActivity fields, which these listeners share.
 */
package org.prirerel.mapyourtown;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import app.geosearch.MapDataSource;
import app.geosearch.SearchResult;

import java.util.ArrayList;

import resources.ResourceHelper;

/**
 * Besides extending MainActivity.AddressSearchDialog, it keeps its own mainActivity field, which
 * the helper listeners reach through this object.
 */
class SearchOptionListener extends MainActivity.AddressSearchDialog implements DialogInterface.OnClickListener {
	final MainActivity mainActivity;
	final String[] labels;

	SearchOptionListener(MainActivity mainActivity, String[] labels) {
		super(mainActivity);
		this.mainActivity = mainActivity;
		this.labels = labels;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		String searchStreet = null;

		try {
			searchStreet = mainActivity.getResources().getString(ResourceHelper.getStringId("SearchStreet"));
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
		// The label is compared to the SearchStreet string with ==, that is by reference. If the
		// lookup failed, searchStreet is null, and only a null label would match.
		if (labels[which] == searchStreet) {
			Dialog addressDialog = new Dialog(mainActivity);
			try {
				addressDialog.setTitle(mainActivity.getResources().getString(ResourceHelper.getStringId("SearchStreet")));
				addressDialog.setContentView(ResourceHelper.getLayoutId("search_address"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			int cityButtonId = 0;
			int streetButtonId = 0;
			int buildingButtonId = 0;
			int cancelButtonId = 0;
			int toMapButtonId = 0;
			int resetCityButtonId = 0;
			int resetStreetButtonId = 0;
			int resetBuildingButtonId = 0;

			// A failed lookup leaves that id and all following ones at 0
			try {
				cityButtonId = ResourceHelper.getId("CityButton");
				streetButtonId = ResourceHelper.getId("StreetButton");
				buildingButtonId = ResourceHelper.getId("BuildingButton");
				cancelButtonId = ResourceHelper.getId("CancelButton");
				toMapButtonId = ResourceHelper.getId("ToMapButton");
				resetCityButtonId = ResourceHelper.getId("ResetCity");
				resetStreetButtonId = ResourceHelper.getId("ResetStreet");
				resetBuildingButtonId = ResourceHelper.getId("ResetBuilding");
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}

			Button cityButton = (Button)addressDialog.findViewById(cityButtonId);
			Button streetButton = (Button)addressDialog.findViewById(streetButtonId);
			Button buildingButton = (Button)addressDialog.findViewById(buildingButtonId);

			Button cancelButton = (Button)addressDialog.findViewById(cancelButtonId);
			Button toMapButton = (Button)addressDialog.findViewById(toMapButtonId);

			ImageButton resetCityButton = (ImageButton)addressDialog.findViewById(resetCityButtonId);
			ImageButton resetStreetButton = (ImageButton)addressDialog.findViewById(resetStreetButtonId);
			ImageButton resetBuildingButton = (ImageButton)addressDialog.findViewById(resetBuildingButtonId);

			// Each reset listener gets only the buttons it changes: the city reset gets city,
			// street, building and map; the street reset gets street and building; the building
			// reset gets building only.
			resetCityButton.setOnClickListener(new ResetCityListener(this, cityButton, streetButton, buildingButton, toMapButton));
			resetStreetButton.setOnClickListener(new ResetStreetListener(this, streetButton, buildingButton));
			resetBuildingButton.setOnClickListener(new ResetBuildingListener(this, buildingButton));


			// All three choice buttons start disabled and greyed with button_pressed_dark. The
			// steps below enable each one again only when the choice it depends on exists.
			cityButton.setEnabled(false);
			try {
				cityButton.setTextColor( mainActivity.getResources().getColor(ResourceHelper.getColorId("button_pressed_dark")));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			streetButton.setEnabled(false);
			try {
				streetButton.setTextColor( mainActivity.getResources().getColor(ResourceHelper.getColorId("button_pressed_dark")));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			buildingButton.setEnabled(false);
			try {
				buildingButton.setTextColor( mainActivity.getResources().getColor(ResourceHelper.getColorId("button_pressed_dark")));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}


			toMapButton.setOnClickListener(new ShowSelectionOnMapListener(this, addressDialog));


			// On every open, selectedCity is replaced by a fresh entry holding the default city's
			// name and kind, and below the top city's id and position.
			mainActivity.selectedCity = new SearchResult();
			mainActivity.selectedCity.name = mainActivity.defaultCity.name;
			mainActivity.selectedCity.kind = mainActivity.defaultCity.kind;
			// The city button is enabled on every open, because selectedCity has just been filled
			// from defaultCity.
			cityButton.setEnabled(true);
			try {
				cityButton.setTextColor( mainActivity.getResources().getColor(ResourceHelper.getColorId("white")));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}

			ArrayList<SearchResult> topcities;
			// A cached topCity is reused. Otherwise the top cities are searched for the default
			// city's kind and mapLanguage, and the first result is cached on the activity so later
			// opens skip the search.
			if (mainActivity.topCity != null) {
				cityButton.setText(mainActivity.topCity.name);
				streetButton.setEnabled(true);
				try {
					streetButton.setTextColor( mainActivity.getResources().getColor(ResourceHelper.getColorId("white")));
				} catch (ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
				toMapButton.setVisibility(View.VISIBLE);
			} else
			{
				topcities = MapDataSource.findTopCities(mainActivity.getMapDirectory(), mainActivity.defaultCity.kind, mainActivity.mapLanguage);
				// If no top city is found, the city button keeps its layout text, the street
				// button stays disabled and the map button is not made visible here.
				if (topcities.size() > 0) {

					mainActivity.topCity = topcities.get(0);
					cityButton.setText(mainActivity.topCity.name);
					streetButton.setEnabled(true);
					try {
						streetButton.setTextColor( mainActivity.getResources().getColor(ResourceHelper.getColorId("white")));
					} catch (ResourceHelper.ResourceNotFoundException e) {
						e.printStackTrace();
					}
					toMapButton.setVisibility(View.VISIBLE);
				}
			}

			if (mainActivity.topCity != null) {
				mainActivity.selectedCity.id = mainActivity.topCity.id;
				mainActivity.selectedCity.latitude = mainActivity.topCity.latitude;
				mainActivity.selectedCity.longitude = mainActivity.topCity.longitude;
			}

			// A street kept from an earlier open is shown again. The building button is enabled
			// only when hasBuildings reports buildings for that street's id under the selected
			// city's kind.
			if (mainActivity.selectedStreet != null) {
				streetButton.setText(mainActivity.selectedStreet.name);
				if (MapDataSource.hasBuildings(mainActivity.getMapDirectory(), mainActivity.selectedCity.kind, mainActivity.selectedStreet.id)) {
					buildingButton.setEnabled(true);
					try {
						buildingButton.setTextColor( mainActivity.getResources().getColor(ResourceHelper.getColorId("white")));
					} catch (ResourceHelper.ResourceNotFoundException e) {
						e.printStackTrace();
					}
				};
				toMapButton.setVisibility(View.VISIBLE);
			}

			cancelButton.setOnClickListener(new ClearSelectionListener(this, addressDialog));



			// The pickers are wired only after the starting state is set. The city button's
			// listener clears the street and building on every click, as SearchButtonClickListener
			// shows.
			buildingButton.setOnClickListener(new BuildingPickerOpener(this, buildingButton, toMapButton));



			streetButton.setOnClickListener(new StreetPickerOpener(this, buildingButton, streetButton, toMapButton));

			cityButton.setOnClickListener(new SearchButtonClickListener(this, streetButton, buildingButton, cityButton, toMapButton));

			addressDialog.show();
		}


		// This check also runs after the street branch, so on every click the chosen label is
		// tested against both strings.
		String searchPOI = null;

		try {
			searchPOI = mainActivity.getResources().getString(ResourceHelper.getStringId("SearchPOI"));
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
		if (labels[which] == searchPOI) {
			// POI types are loaded only while poiTypes is null and are then cached on the
			// activity. They use the device locale's language rather than mapLanguage.
			if (mainActivity.poiTypes == null) mainActivity.poiTypes = MapDataSource.loadPoiTypes(mainActivity.getMapDirectory(), mainActivity.defaultCity.kind,
				mainActivity.getResources().getConfiguration().locale.getLanguage());
			AlertDialog.Builder builderOptions = new AlertDialog.Builder(mainActivity);
			String[] poiLabels;
			// The labels and icons are parallel arrays in poiTypes order, so list position i
			// stands for poiTypes entry i.
			poiLabels = new String[mainActivity.poiTypes.size()];
			Integer[] images = new Integer[mainActivity.poiTypes.size()];
			for (int i = 0; i<mainActivity.poiTypes.size(); i++) {
				poiLabels[i] = mainActivity.poiTypes.get(i).label;
				// Each type's trimmed value names a drawable in this package. getIdentifier
				// returns 0 when no drawable has that name.
				images[i] = mainActivity.getResources().getIdentifier(mainActivity.poiTypes.get(i).value.trim(), "drawable", mainActivity.getPackageName());
			}
			MainActivity.IconArrayAdapter adapt = mainActivity.new IconArrayAdapter(mainActivity, poiLabels, images);
			try {
				builderOptions.setTitle(mainActivity.getResources().getString(ResourceHelper.getStringId("Search")));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			// PoiSelectListener gets the same labels array, so it can turn the clicked index into
			// a label and then into a rank.
			builderOptions.setAdapter(adapt, new PoiSelectListener(this, poiLabels));
			builderOptions.show();
		}


	}
}
