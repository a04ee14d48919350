/*
 * Runs a three-step offline address picker (city, then street, then house number), each step with
 * its own list, filter box, delete button and progress bar, all fed by MapDataSource queries
 * against the host's storage directory and the current map's region kind. Picking a list item
 * stores it in one of the selected* fields, updates the search frame's bubbles and moves on to the
 * next step, unless the data has nothing below it. In that case the selection is finished: the
 * keyboard hides, publishSelection writes a history entry, the map listener gets the viewport, the
 * search boxes are emptied and the address listener is told. The host must be a BaseActivity
 * implementing OnMapListener and AddressFragmentListener, and loadInitialState must run after the
 * view exists because it builds selectedRegion, which every filter query reads. resetSelection
 * walks back one step.
 */
package org.prirerel.mapyourtown.maps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.geosearch.AddressLevel;
import app.geosearch.ListMode;
import app.geosearch.MapDataSource;
import app.geosearch.OfflineMapSettings;
import app.geosearch.SearchResult;

import app.search.SearchDao;
import app.search.SearchItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import listeners.OnMapListener;

import resources.ResourceHelper;

import org.prirerel.mapyourtown.search.SearchFrame;
import org.prirerel.views.SmartProgressBar;
import org.mapsforge.map.model.IMapViewPosition;

import util.DebugLog;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AddressFragment extends Fragment {
 
	/**
	 * Host references set in onAttach; all three point at the same activity object, seen through
	 * different types.
	 */
	private Activity activity;
 	private BaseActivity baseActivity;
 	private OnMapListener mapListener;
 	private AddressFragmentListener addressListener;
	private SearchFrame searchFrame;
	private SmartProgressBar cityProgress; 
	private SmartProgressBar streetProgress;
	private SmartProgressBar buildingProgress;
	private LinearLayout inputLayout;
	private LinearLayout cityLayout;
	private LinearLayout streetLayout;
	private LinearLayout buildingLayout;
  	private StickyListHeadersListView cityList;  
 	private StickyListHeadersListView streetList;
 	private StickyListHeadersListView buildingList;
 	private List<AddressItem> cityItems;  
 	private List<AddressItem> streetItems;
 	private List<AddressItem> buildingItems; 
 	private AddressAdapter cityAdapter;
 	private AddressAdapter streetAdapter;
 	private AddressAdapter buildingAdapter;
	EditText citySearch;
	private Button deleteCityButton;
	EditText streetSearch;
	private Button deleteStreetButton;
	EditText buildingSearch;
	private Button deleteBuildingButton;
	private Button changeToLetterButton;
	private Button changeToNumberButton;
	/**
	 * Settings holding the last picked city id; fetched in onActivityCreated and again lazily
	 * wherever it is still null.
	 */
	private OfflineMapSettings savedSearch;
	TextView emptyCityView;	 
	TextView emptyStreetView;
	TextView emptyBuildingView;
	
 	/**
 	 * Built fresh by loadInitialState from the host's current map; its kind scopes every address
 	 * query, and name and kind are null when the host has no current map.
 	 */
 	private SearchResult selectedRegion = null;
 	/**
 	 * Current selection chain; picking a city nulls street and building, and picking a street
 	 * nulls building, so a lower level never survives a change above it.
 	 */
 	private SearchResult selectedCity = null;
 	private SearchResult selectedStreet = null; 
 	private SearchResult selectedBuilding = null;
  	
 	ArrayList<IMapViewPosition> recentPositions = null;
 	SearchResult defaultRegion = null;
 	
 	public AddressFragment() {
          
    }
 
 	/**
 	 * The OnMapListener and AddressFragmentListener casts are wrapped so that a wrong host fails
 	 * with a message naming the missing interface; the BaseActivity cast before them is not
 	 * wrapped and throws a plain ClassCastException.
 	 */
 	@Override
 	public void onAttach(Activity activity) {
 		super.onAttach(activity);
 		this.activity = activity;
 		baseActivity = (BaseActivity)activity;
 		
 		try {
 			mapListener = (OnMapListener) activity;
 		} catch (ClassCastException e) {
 			throw new ClassCastException(activity.toString() + " must implement OnMapListener");
 		}
 		
 		try {
 			addressListener = (AddressFragmentListener) activity;
 		} catch (ClassCastException e) {
 			throw new ClassCastException(activity.toString() + " must implement AddressFragmentListener");
 		}
 	}
 	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
 
    /**
     * Every view id and layout is resolved by name at runtime; if one lookup fails, the exception
     * is printed and the root is returned with the later fields still null, or null itself when
     * the layout name does not resolve.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	View rootView = null;
		try {
			rootView = inflater.inflate(ResourceHelper.getLayoutId("fragment_address"), container, false); 
			
			searchFrame = rootView.findViewById(ResourceHelper.getId("searchFrame"));
			
			cityProgress = rootView.findViewById(ResourceHelper.getId("smartProgressBar1"));
			cityProgress.bringToFront();
			
			streetProgress = rootView.findViewById(ResourceHelper.getId("smartProgressBar2"));
			streetProgress.bringToFront();
			
			buildingProgress = rootView.findViewById(ResourceHelper.getId("smartProgressBar3"));
			buildingProgress.bringToFront();
			
			cityLayout = rootView.findViewById(ResourceHelper.getId("linearLayoutCity"));
			streetLayout = rootView.findViewById(ResourceHelper.getId("linearLayoutStreet"));
			buildingLayout = rootView.findViewById(ResourceHelper.getId("linearLayoutBuilding"));
			inputLayout = rootView.findViewById(ResourceHelper.getId("linearLayoutInput"));
			
			cityList = rootView.findViewById(ResourceHelper.getId("cityList"));
			streetList = rootView.findViewById(ResourceHelper.getId("streetList"));
			buildingList = rootView.findViewById(ResourceHelper.getId("buildingList"));
			
			citySearch = rootView.findViewById(ResourceHelper.getId("edtSearchCity"));
			deleteCityButton = rootView.findViewById(ResourceHelper.getId("deleteCity"));
			streetSearch = rootView.findViewById(ResourceHelper.getId("edtSearchStreet"));
			deleteStreetButton = rootView.findViewById(ResourceHelper.getId("deleteStreet"));
			buildingSearch = rootView.findViewById(ResourceHelper.getId("edtSearchBuilding"));
			deleteBuildingButton = rootView.findViewById(ResourceHelper.getId("deleteBuilding"));
			changeToLetterButton = rootView.findViewById(ResourceHelper.getId("btnChangeToLetter"));
			changeToNumberButton = rootView.findViewById(ResourceHelper.getId("btnChangeToNumber"));
			
			changeToLetterButton.setOnClickListener(changeKeyboardListener);
			changeToNumberButton.setOnClickListener(changeKeyboardListener);
			// Delete buttons start hidden unless a box already holds text; the afterTextChanged
			// handlers below keep them in step after that.
			deleteCityButton.setVisibility(citySearch.getText().length() > 0 ? View.VISIBLE : View.GONE);
			deleteStreetButton.setVisibility(streetSearch.getText().length() > 0 ? View.VISIBLE : View.GONE);
			deleteBuildingButton.setVisibility(buildingSearch.getText().length() > 0 ? View.VISIBLE : View.GONE);
			
			citySearch.setHint(activity.getResources().getString(ResourceHelper.getStringId("search_city_hint")));
			streetSearch.setHint(activity.getResources().getString(ResourceHelper.getStringId("search_street_hint")));
			buildingSearch.setHint(activity.getResources().getString(ResourceHelper.getStringId("search_building_hint")));
			
			citySearch.setLongClickable(false);
			streetSearch.setLongClickable(false);
			buildingSearch.setLongClickable(false);
			
			emptyCityView = rootView.findViewById(ResourceHelper.getId("emptyElementCity"));
			// Each list gets an empty-state view that the list widget uses while its adapter holds
			// no rows.
			cityList.setEmptyView(emptyCityView);
			
			emptyStreetView = rootView.findViewById(ResourceHelper.getId("emptyElementStreet"));
			streetList.setEmptyView(emptyStreetView);
			
			emptyBuildingView = rootView.findViewById(ResourceHelper.getId("emptyElementBuilding"));
			buildingList.setEmptyView(emptyBuildingView);
			
			citySearch.addTextChangedListener(new TextWatcher() {
				
	     		// Runs after every edit, so the delete button appears with the first character and
	     		// disappears when the box is emptied.
	     		@Override
	     		public void afterTextChanged(android.text.Editable editable) {

	     			deleteCityButton.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
	     		}

	            @Override
	            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
	            	
	            }

	            // Lowercases the text in the default locale. Empty text returns to the unfiltered
	            // first-50 list, one character uses ListMode.ByOneLetter and two or more use
	            // ListMode.All. The length is measured before trimming, so "a " still counts as
	            // two and queries All with "a".
	            @Override
	            public void onTextChanged(CharSequence cs, int start, int before, int count) {

	            	CharSequence filter = cs.toString().toLowerCase(Locale.getDefault());
	            	int len = filter.length();
					if (len == 0) {
						showCitySearch();
						return;
					}
					// Empties the previous results, which the adapter still on screen holds by
					// reference, before a new adapter replaces it.
					if (cityItems != null)
						cityItems.clear();

					ArrayList<SearchResult> dataList;
					
					if (len >= 2)
						dataList = MapDataSource.searchAddresses(activity, baseActivity.getStorageDir(), selectedRegion.kind, AddressLevel.City,
								ListMode.All, baseActivity.mapLanguage, 0, filter.toString().trim());
					else
						dataList = MapDataSource.searchAddresses(activity, baseActivity.getStorageDir(), selectedRegion.kind, AddressLevel.City,
								ListMode.ByOneLetter, baseActivity.mapLanguage, 0, filter.toString().trim());
 
					List<AddressItem> dataItems = new ArrayList<AddressItem>(); 
					for (int i = 0; i < dataList.size(); i++) {
						dataItems.add(new AddressItem(dataList.get(i).id, dataList.get(i).name, dataList.get(i).kind,
								dataList.get(i).longitude, dataList.get(i).latitude));
					} 
					// The results have already been copied into AddressItem objects, so the query
					// list is no longer needed.
					dataList.clear();
					// Hides the list when nothing matched, for example "zz" with no city names to
					// return.
					cityList.setVisibility(dataItems.size() == 0 ? View.GONE : View.VISIBLE);	 
					cityItems = dataItems;
					cityAdapter = new AddressAdapter(activity, cityItems); 
					cityList.setAdapter(cityAdapter);
	            }
	        });
	     
			// Same flow as the city filter, but scoped to selectedCity.id, so it needs a picked
			// city.
			streetSearch.addTextChangedListener(new TextWatcher() {
				
	     		@Override
	     		public void afterTextChanged(android.text.Editable editable) {

	     			deleteStreetButton.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
	     		}

	            @Override
	            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
	            	
	            }

	            @Override
	            public void onTextChanged(CharSequence cs, int start, int before, int count) {

	            	CharSequence filter = cs.toString().toLowerCase(Locale.getDefault());
					int len = filter.length();
					if (len == 0) {
						showStreetSearch();
						return;
					}
					if (streetItems != null)
						streetItems.clear();
					
					ArrayList<SearchResult> dataList;
					
					if (len >= 2)
						dataList = MapDataSource.searchAddresses(activity, baseActivity.getStorageDir(), selectedRegion.kind, AddressLevel.Street, 
								ListMode.All, baseActivity.mapLanguage, selectedCity.id, filter.toString().trim());
					else
						dataList = MapDataSource.searchAddresses(activity, baseActivity.getStorageDir(), selectedRegion.kind, AddressLevel.Street, 
								ListMode.ByOneLetter, baseActivity.mapLanguage, selectedCity.id, filter.toString().trim());
					
					List<AddressItem> dataItems = new ArrayList<AddressItem>(); 
					for (int i = 0; i < dataList.size(); i++) {
						// Adds the district to the shown name when it is non-empty and differs
						// from the city name, so street "Main" with kind "Northside" in city
						// "Springfield" is listed as "Main (Northside)".
						if (dataList.get(i).kind != null && (!dataList.get(i).kind.equals(selectedCity.name) && dataList.get(i).kind.length() > 0))
							dataList.get(i).name = dataList.get(i).name + " (" + dataList.get(i).kind + ")";
						dataItems.add(new AddressItem(dataList.get(i).id, dataList.get(i).name, dataList.get(i).kind,
								dataList.get(i).longitude, dataList.get(i).latitude));
					} 
					dataList.clear();
					streetList.setVisibility(dataItems.size() == 0 ? View.GONE : View.VISIBLE);	 
					streetItems = dataItems;
					streetAdapter = new AddressAdapter(activity, streetItems); 
					streetList.setAdapter(streetAdapter);
	            }
	        });
	        
			// House numbers are queried with ListMode.ByOneLetter at every length and scoped to
			// selectedStreet.id.
			buildingSearch.addTextChangedListener(new TextWatcher() {
				
	     		@Override
	     		public void afterTextChanged(android.text.Editable editable) {

	     			deleteBuildingButton.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
	     		}

	            @Override
	            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
	            	
	            }

	            @Override
	            public void onTextChanged(CharSequence cs, int start, int before, int count) {

	            	CharSequence filter = cs.toString().toLowerCase(Locale.getDefault());
		           	int len = filter.length();
					if (len == 0) {
						showBuildingSearch();
						return;
					}
					if (buildingItems != null)
						buildingItems.clear();
					
					ArrayList<SearchResult> dataList = MapDataSource.searchAddresses(activity, baseActivity.getStorageDir(), selectedRegion.kind, AddressLevel.House, 
							ListMode.ByOneLetter, baseActivity.mapLanguage, selectedStreet.id, filter.toString().trim());
					
					List<AddressItem> dataItems = new ArrayList<AddressItem>(); 
					for (int i = 0; i < dataList.size(); i++) {
						dataItems.add(new AddressItem(dataList.get(i).id, dataList.get(i).name, dataList.get(i).kind,
								dataList.get(i).longitude, dataList.get(i).latitude));
					}
					dataList.clear();	 
					buildingList.setVisibility(dataItems.size() == 0 ? View.GONE : View.VISIBLE);
					buildingItems = dataItems;
					buildingAdapter = new AddressAdapter(activity, buildingItems); 
					buildingList.setAdapter(buildingAdapter);
	            }
	        });
			
			// Emptying the box fires the watcher's empty-text branch, which already calls
			// showCitySearch; the adapter reset and the second call that follow leave the first-50
			// list showing.
			deleteCityButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
   
	            	if (citySearch != null) {
	            		
	            		citySearch.setText("");
						cityAdapter = new AddressAdapter(activity, cityItems); 
						cityList.setAdapter(cityAdapter);
						showCitySearch();
	            	} 
	            }
	        }); 
			
			// Same reset for the street step, with the list reloaded for the selected city.
			deleteStreetButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {

	            	if (streetSearch != null) {
	            		streetSearch.setText("");
						streetAdapter = new AddressAdapter(activity, streetItems); 
						streetList.setAdapter(streetAdapter);
						showStreetSearch();
	            	}
	            }
	        });  
			
			// Same reset for the house step, with the list reloaded for the selected street.
			deleteBuildingButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {

	            	if (buildingSearch != null) {
	            		buildingSearch.setText("");
						buildingAdapter = new AddressAdapter(activity, buildingItems); 
						buildingList.setAdapter(buildingAdapter);
						showBuildingSearch();
	            	}
	            }
	        });
   
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}  
    
        return rootView;
    }
 	
 	/**
 	 * The settings singleton needs a live activity, so it is fetched here rather than in onCreate.
 	 */
 	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
 		super.onActivityCreated(savedInstanceState); 
	   	savedSearch = OfflineMapSettings.getInstance(activity); 
	} 
	
 	@Override
    public void onStart() {
        DebugLog.log("AddressFragment.onStart");
        super.onStart();
    }
 	
 	@Override
    public void onStop() {
 		
        super.onStop();
    }
 
    @Override
    public void onResume() {
        DebugLog.log("AddressFragment.onResume");
        super.onResume();
    }
 
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
 
    @Override
    public void onDestroyView()
    { 
        super.onDestroyView();
    }
 
    @Override
    public void onDetach()
    {
        super.onDetach();
    }
    
	/**
	 * Does nothing while detached. Otherwise it rebuilds selectedRegion from the host's current
	 * map. When no city is chosen yet, it restores the saved one or falls back to the first top
	 * city. It then redraws the frame bubbles and opens a step: city and street with houses opens
	 * the house step; city with no streets opens the city step; any other case with a city opens
	 * the street step. Without a city it returns after the bubbles and opens no step.
	 */
	public void loadInitialState() {
		
		if (activity == null || baseActivity == null)
			return;
		
		recentPositions = baseActivity.recentPositions;
		defaultRegion = baseActivity.currentMap;
		
		selectedRegion = new SearchResult();
		selectedRegion.name = defaultRegion != null ? defaultRegion.name : null;
		selectedRegion.kind = defaultRegion != null ? defaultRegion.kind : null;
	   	if (selectedCity == null) {  
        	
	    	if (savedSearch == null)
	    		savedSearch = OfflineMapSettings.getInstance(activity);
	    	
		    // lastCity holds a city id written with Long.toString, so ListMode.Saved looks it up
		    // by that id string.
		    if (savedSearch.lastCity != null && !TextUtils.isEmpty(savedSearch.lastCity)) {
		    	// restore last position
		    	try {
		    		ArrayList<SearchResult> dataList = MapDataSource.searchAddresses(baseActivity, baseActivity.getStorageDir(), 
		    				selectedRegion.kind, AddressLevel.City,ListMode.Saved,
		    				baseActivity.mapLanguage, 0, 
		    				savedSearch.lastCity);
		    		
		    		// Only an exact single match is restored. Zero or several matches, or a failed
		    		// query, leave selectedCity null, and the top-city fallback below is not
		    		// tried.
		    		if (dataList.size() == 1) {
		    			selectedCity = new SearchResult();
		    			selectedCity.id = dataList.get(0).id;
		    			selectedCity.name = dataList.get(0).name;
		    			selectedCity.kind = dataList.get(0).kind;
		    			selectedCity.longitude = dataList.get(0).longitude;
		    			selectedCity.latitude = dataList.get(0).latitude;
		    		}
		    	} catch (Exception e) {
		    		
		    	}
		    }
		    else {
		    	// Used only when nothing was saved; the first entry returned becomes the selection
		    	// as is.
		    	ArrayList<SearchResult> dataList = MapDataSource.findTopCities(baseActivity.getStorageDir(), selectedRegion.kind, baseActivity.mapLanguage);
		    	if (dataList.size() > 0)
		    		selectedCity = dataList.get(0);	    	
		    }
        }
	    
	    // Reset search frame
	    searchFrame.setToMap(searchFrame.getToMapIcon(1)); 
	    searchFrame.setClear(searchFrame.getClearIcon(1));  
	    
	    if (selectedCity != null)
	    	searchFrame.showPosition(0, selectedCity.name, true);
	    
	    if (selectedStreet != null)
	    	searchFrame.showPosition(1, selectedStreet.name, true);
	    
	    if (selectedBuilding != null)
	    	searchFrame.showPosition(2, selectedBuilding.name, true);
	    
	    if (selectedCity != null && selectedStreet != null) {
	    	if (MapDataSource.hasBuildings(baseActivity.getStorageDir(), selectedRegion.kind, selectedStreet.id)) {
	    		showBuildingSearch();
	    		return;
	    	}
	    }
	    else if (selectedCity != null && selectedStreet == null) {
	    	// hasStreets takes an int, so the long city id is narrowed here just as in the city
	    	// click handler.
	    	if (!MapDataSource.hasStreets(baseActivity.getStorageDir(), selectedRegion.kind, (int)selectedCity.id)) {
	    		showCitySearch();
	    		return;
	    	}
	    }
	    else
	    	return;
	    
	    showStreetSearch(); 
	}
	
	/**
	 * Only switches which block is visible and loads nothing; resetSelection relies on the lists
	 * already holding data.
	 */
	private void showCityLayout() {
		
		cityLayout.setVisibility(View.VISIBLE);
		streetLayout.setVisibility(View.GONE);
		buildingLayout.setVisibility(View.GONE);		
		inputLayout.setVisibility(View.GONE); 
	}
	
	private void showStreetLayout() {
		
		cityLayout.setVisibility(View.GONE);
		streetLayout.setVisibility(View.VISIBLE);
		buildingLayout.setVisibility(View.GONE);		
		inputLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Setting each text notifies that box's watcher, whose empty-text branch calls the matching
	 * show...Search, so clearing also reloads lists and switches layouts.
	 */
	private void clearSearchFields() {
	
		if (citySearch != null)
			citySearch.setText("");
		if (streetSearch != null)
			streetSearch.setText("");
		if (buildingSearch != null)
			buildingSearch.setText("");
	} 
 
  	/**
  	 * Opens the house step together with the input row and the digits-only keyboard, then loads
  	 * the first 50 houses of selectedStreet. Any exception while loading or wiring the list is
  	 * swallowed, and the progress bars are hidden either way.
  	 */
  	private void showBuildingSearch() { 
  		
		cityLayout.setVisibility(View.GONE);
		streetLayout.setVisibility(View.GONE);
		buildingLayout.setVisibility(View.VISIBLE);		
		inputLayout.setVisibility(View.VISIBLE);		
		showNumberKeyboard(buildingSearch);
				
		List<AddressItem> dataItems;
		ArrayList<SearchResult> dataList;
		
		buildingList.setVisibility(View.VISIBLE);
		
		startBuildingProgress();
		
		try {
			// Reset search frame
			searchFrame.setToMap(searchFrame.getToMapIcon(1)); 
			searchFrame.setClear(searchFrame.getClearIcon(1));  
		    
			dataList = null;
					 
			// Without a region no query runs, and the list ends up with an empty adapter.
			if (selectedRegion != null)
				dataList = MapDataSource.searchAddresses(baseActivity, baseActivity.getStorageDir(), selectedRegion.kind, AddressLevel.House, 
					ListMode.First50, baseActivity.mapLanguage, selectedStreet.id, "");
			
			dataItems = new ArrayList<AddressItem>(); 
			if (dataList != null && dataList.size() != 0) {
				for (int i = 0; i < dataList.size(); i++) {
					dataItems.add(new AddressItem(dataList.get(i).id, dataList.get(i).name, dataList.get(i).kind,
							dataList.get(i).longitude, dataList.get(i).latitude));
				}
			}
		
			if (buildingList != null) {
				  
				buildingItems = dataItems;
				buildingAdapter = new AddressAdapter(baseActivity, buildingItems); 
				buildingList.setAdapter(buildingAdapter);
				buildingList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				buildingSearch.setFocusableInTouchMode(true);
				buildingSearch.requestFocus();
				
				// A tap finishes the whole selection, because houses are the deepest level. It
				// runs the same hide-keyboard, publish, viewport, clear and notify sequence as
				// confirmSelection.
				buildingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) { 
						
						AddressItem itemValue = (AddressItem) buildingList.getItemAtPosition(position);
						
						if (itemValue != null)
						{
							selectedBuilding = new SearchResult();
							selectedBuilding.id = itemValue.id;
							selectedBuilding.name = itemValue.name;
							// AddressItem.code carries the SearchResult kind, so it is copied back
							// into kind here.
							selectedBuilding.kind = itemValue.code;
							selectedBuilding.longitude = itemValue.longitude;
							selectedBuilding.latitude = itemValue.latitude;
							
							searchFrame.showPosition(2, itemValue.name, true);
							
							searchFrame.setToMap(searchFrame.getToMapIcon(1));
							
							View focusedView = baseActivity.getCurrentFocus();
					        if (focusedView != null) {  
					            InputMethodManager imm = (InputMethodManager)baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					            if (imm != null)
					            	imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);				           
					        }
					        
					        publishSelection();
					        
					        mapListener.setViewport(selectedRegion, selectedCity, selectedStreet, selectedBuilding);
					    	
					    	clearSearchFields();
					    	
					    	addressListener.onAddressSelected();
						}
					}
				});
			}
		}
		catch (Exception e) {
			
		}    
		hideProgressBars();
	}
  
    /**
     * Opens the city step and loads the first 50 cities of the region with parent id 0, then wires
     * the click handler that chooses between going on to streets and finishing at city level.
     */
    private void showCitySearch() { 
    	 
		cityLayout.setVisibility(View.VISIBLE);
		streetLayout.setVisibility(View.GONE);
		buildingLayout.setVisibility(View.GONE);		
		inputLayout.setVisibility(View.GONE);
	
		List<AddressItem> dataItems = null;
		ArrayList<SearchResult> dataList = null;
		
		cityList.setVisibility(View.VISIBLE);
		
		startCityProgress();
		
		try {
			// Reset search frame
			searchFrame.setToMap(searchFrame.getToMapIcon(1)); 
			searchFrame.setClear(searchFrame.getClearIcon(1));  
		   
			if (selectedRegion != null)
				dataList = MapDataSource.searchAddresses(baseActivity, baseActivity.getStorageDir(), selectedRegion.kind, AddressLevel.City, 
			    		ListMode.First50, baseActivity.mapLanguage, 0, "");
			    
			dataItems = new ArrayList<AddressItem>(); 
			if (dataList != null) { 
				for (int i = 0; i < dataList.size(); i++) {
					dataItems.add(new AddressItem(dataList.get(i).id, dataList.get(i).name, dataList.get(i).kind,
							dataList.get(i).longitude, dataList.get(i).latitude));
				}
			}
		
			if (cityList != null) {

				cityItems = dataItems;
				cityAdapter = new AddressAdapter(baseActivity, cityItems); 
				cityList.setAdapter(cityAdapter);
				cityList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				citySearch.setFocusableInTouchMode(true);
				citySearch.requestFocus();
				
				cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) { 
						
						AddressItem itemValue = (AddressItem) cityList.getItemAtPosition(position);
						
						if (itemValue != null)
						{
							// A fresh SearchResult is built from the row, so later edits to the
							// list rows do not reach the selection.
							selectedCity = new SearchResult();
							selectedCity.id = itemValue.id;
							selectedCity.name = itemValue.name;
							selectedCity.kind = itemValue.code;
							selectedCity.longitude = itemValue.longitude;
							selectedCity.latitude = itemValue.latitude;
							// A new city drops the street and house of the old one, in the selection and in the frame.
							selectedStreet = null;
							selectedBuilding = null;
							searchFrame.hideBubble(2, "", false);
							searchFrame.hideBubble(1, "", false);
							 
							searchFrame.showPosition(0, itemValue.name, true);
							searchFrame.setToMap(searchFrame.getToMapIcon(1));
							
							// Save last position
							if (savedSearch == null)
								savedSearch = OfflineMapSettings.getInstance(activity);
							
							// Only a nonzero id is saved; a row with id 0 leaves the previously
							// saved city in place.
							if (itemValue.id != 0) {
								savedSearch.lastCity = Long.toString(itemValue.id);
								savedSearch.saveLastCity(activity);
							}
							
							// Check if there is street data for selected city
							if(!MapDataSource.hasStreets(baseActivity.getStorageDir(), 
									selectedRegion.kind, (int)selectedCity.id)) {
								
								cityLayout.setVisibility(View.GONE);
								streetLayout.setVisibility(View.GONE);
								buildingLayout.setVisibility(View.GONE);
								inputLayout.setVisibility(View.GONE);
								
						        
						        View focusedView = baseActivity.getCurrentFocus();
						        if (focusedView != null) {  
						            InputMethodManager imm = (InputMethodManager)baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						            if (imm != null)
						            	imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);			            
						        }
						        publishSelection();
						        
						    	mapListener.setViewport(selectedRegion, selectedCity, selectedStreet, selectedBuilding);
						    	
						    	clearSearchFields();
						    	
						    	addressListener.onAddressSelected();
								
								return;
							}
							
							// The city has streets, so the street step opens, scoped to the city
							// just chosen.
							showStreetSearch();
						}
					}
				});
			}
		}
		catch (Exception e) {
			
		}    
		hideProgressBars();
	}
  
    /**
     * Opens the street step and loads the first 50 streets of selectedCity, adding the district to
     * names the same way the street filter does. A click either finishes the selection or opens
     * the house step, depending on whether the street has house data.
     */
    private void showStreetSearch() {
    	 
		cityLayout.setVisibility(View.GONE);
		streetLayout.setVisibility(View.VISIBLE);
		buildingLayout.setVisibility(View.GONE);		
		inputLayout.setVisibility(View.GONE);
		
		List<AddressItem> dataItems = null;
		ArrayList<SearchResult> dataList = null;
		
		streetList.setVisibility(View.VISIBLE);
		
		startStreetProgress(); 
		
		try {
			// Reset search frame
			searchFrame.setToMap(searchFrame.getToMapIcon(1)); 
			searchFrame.setClear(searchFrame.getClearIcon(1));  
			 
			dataList = null;
			
			if (selectedRegion != null)
				dataList = MapDataSource.searchAddresses(baseActivity, baseActivity.getStorageDir(), selectedRegion.kind, AddressLevel.Street, 
				ListMode.First50, baseActivity.mapLanguage, selectedCity.id, "");
			
			dataItems = new ArrayList<AddressItem>(); 
			if (dataList != null) {
				for (int i = 0; i < dataList.size(); i++) {
					// The suffix changes name in the query result before it is copied, so the
					// stored street name and the search-frame bubble both carry the district.
					if (dataList.get(i).kind != null && (!dataList.get(i).kind.equals(selectedCity.name) && dataList.get(i).kind.length() > 0)) /* append the district when it differs from the city */
						dataList.get(i).name = dataList.get(i).name + " (" + dataList.get(i).kind + ")";

					dataItems.add(new AddressItem(dataList.get(i).id, dataList.get(i).name, dataList.get(i).kind, 
							dataList.get(i).longitude, dataList.get(i).latitude));
				}
			}
		
			if (streetList != null) {
				streetItems = dataItems;
				streetAdapter = new AddressAdapter(baseActivity, streetItems); 
				streetList.setAdapter(streetAdapter);
				streetList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				streetSearch.setFocusableInTouchMode(true);
				streetSearch.requestFocus();
				
				streetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) { 
						
						AddressItem itemValue = (AddressItem) streetList.getItemAtPosition(position);
						
						if (itemValue != null)
						{ 
							selectedStreet = new SearchResult();
							selectedStreet.id = itemValue.id;
							selectedStreet.name = itemValue.name;
							selectedStreet.kind = itemValue.code;
							selectedStreet.longitude = itemValue.longitude;
							selectedStreet.latitude = itemValue.latitude;
							// A new street drops the house of the old one, in the selection and in the frame.
							selectedBuilding = null;
							searchFrame.hideBubble(2, "", false);
							
							searchFrame.showPosition(1, itemValue.name, true);
								
							searchFrame.setToMap(searchFrame.getToMapIcon(1));
							
							// Streets without house data end the selection here with the same
							// four-step finish as the other levels.
							if (!MapDataSource.hasBuildings(baseActivity.getStorageDir(), 
									selectedRegion.kind, selectedStreet.id)) { 
						        
								cityLayout.setVisibility(View.GONE);
								streetLayout.setVisibility(View.GONE);
								buildingLayout.setVisibility(View.GONE);
								inputLayout.setVisibility(View.GONE);
								
						        View focusedView = baseActivity.getCurrentFocus();
						        if (focusedView != null) {  
						            InputMethodManager imm = (InputMethodManager)baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);			            
						        }
						        
						        publishSelection();
						        
						    	mapListener.setViewport(selectedRegion, selectedCity, selectedStreet, selectedBuilding);
						    	
						    	clearSearchFields();
						    	
						    	addressListener.onAddressSelected();
								
								return;
							}
							
							showBuildingSearch();
						}
					}
				});
			}
		}
		catch (Exception e) {
			
		}    
		hideProgressBars();
	}
    
    /**
     * Writes the picked levels into one SearchItem in slots 2, 3 and 4 and stores it through
     * SearchDao. The display name is built by putting each level in front, so "Springfield",
     * "Main" and "12" go "" to "Springfield, " to "Main, Springfield, " to "12, Main, Springfield,
     * ".
     */
    private void publishSelection()
    {
    	SearchItem search = new SearchItem();
    	
    	search.name = "";
    	
        if (selectedCity != null)
        {
        	search.cityFilled = true;
        	search.id2 = selectedCity.id;
        	search.title2 = selectedCity.name;
        	search.lon2 = selectedCity.latitude;
        	search.lat2 = selectedCity.longitude;
        	search.type2 = selectedCity.kind;

        	search.name = selectedCity.name + ", " + search.name;
        }
        
        if (selectedStreet != null)
        {
        	search.streetFilled = true;
        	search.id3 = selectedStreet.id;
        	search.title3 = selectedStreet.name;
        	search.lon3 = selectedStreet.latitude;
        	search.lat3 = selectedStreet.longitude;
        	search.type3 = selectedStreet.kind;

        	search.name = selectedStreet.name + ", " + search.name;
        }
        
        if (selectedBuilding != null)
        {
        	search.buildingFilled = true;
        	search.id4 = selectedBuilding.id;
        	search.title4 = selectedBuilding.name;
        	search.lon4 = selectedBuilding.latitude;
        	search.lat4 = selectedBuilding.longitude;
        	search.type4 = selectedBuilding.kind;

        	search.name = selectedBuilding.name + ", " + search.name;
        } 
        
        SearchDao.insert(activity, search);
    }
    
	/**
	 * Both keyboard buttons share this listener; it tells them apart by comparing view ids
	 * resolved by name, and it only ever switches the house-number box.
	 */
	private View.OnClickListener changeKeyboardListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			try {
				if (v.getId() == ResourceHelper.getId("btnChangeToLetter"))
					showLetterKeyboard(buildingSearch);
				else if (v.getId() == ResourceHelper.getId("btnChangeToNumber"))
					showNumberKeyboard(buildingSearch);
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Gives the box a letter filter with no IME action and asks the input method to show. The loop
	 * goes through every enabled subtype whose mode is "keyboard". When the InputMethodManager is
	 * unavailable, nothing is changed.
	 */
	@SuppressLint("NewApi")
	public void showLetterKeyboard(EditText widget){
		// bring in the current input
		InputMethodManager imm = (InputMethodManager)widget.getContext()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if(imm != null) {
			InputMethodSubtype inputMethodSubtype = null;
			List<InputMethodInfo> imis = imm.getEnabledInputMethodList();
			for(InputMethodInfo imi : imis) {
				List<InputMethodSubtype> imss = imm.getEnabledInputMethodSubtypeList(imi, true);
				for(InputMethodSubtype ims : imss) {
					if(ims.getMode().equals("keyboard")) {
						inputMethodSubtype = ims;
						String locale = inputMethodSubtype.getLocale();
					}
				}
			}
			widget.setImeOptions(EditorInfo.IME_ACTION_NONE);
			widget.setKeyListener(new LetterKeyListener());
			imm.showSoftInput(widget, 0);
		}
	}

	/**
	 * NumberKeyListener drops any character outside getAcceptedChars. Here that set is the
	 * resource alphabet, the resource "universal" characters, the digits and newline, so house
	 * numbers such as "12a" can be typed.
	 */
	class LetterKeyListener extends NumberKeyListener{
		@Override
		protected char[] getAcceptedChars() {
			try {
				Resources res = activity.getResources();
				String alphabet = res.getString(ResourceHelper.getStringId("key_alphabet"));
				String universal = res.getString(ResourceHelper.getStringId("key_universal"));
				String numeric = "0123456789\n";
				// If either string resource fails to resolve, the exception is printed and null is
				// returned in place of a character set.
				String allChars = alphabet + universal + numeric;
				return allChars.toCharArray();

			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public int getInputType() {
			// Text class with no suggestions, so the input method offers a letter layout without a
			// word bar.
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}

	}

	/**
	 * The default for the house step: only digits and newline get through, and the input method is
	 * asked for a numeric layout.
	 */
	public void showNumberKeyboard(EditText widget){
		widget.setKeyListener(new DigitKeyListener());
		widget.setImeOptions(EditorInfo.IME_ACTION_NONE);
		InputMethodManager imm = (InputMethodManager)widget.getContext()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(widget, 0);
	}

	class DigitKeyListener
	extends NumberKeyListener
	{
		@Override
		protected char[] getAcceptedChars() {
			return "0123456789\n".toCharArray();
		}

		@Override
		public int getInputType() {
			return InputType.TYPE_CLASS_NUMBER;
		}
	}
    
	/**
	 * Steps back from the deepest selected level. With only a city chosen, it clears city, street
	 * and house state, removes the city bubble, resets the hint and shows the city block. With a
	 * street but no house, it clears street and house and restores the frame, then shows the city
	 * block. With a house, it clears only the house and returns to the street block. With nothing
	 * selected, it does nothing.
	 */
	public void resetSelection()
	{
		if (selectedBuilding == null && selectedStreet == null && selectedCity != null)
		{
			if (citySearch != null)		
				citySearch.setText("");
			
			selectedBuilding = null;
			if (buildingItems != null)
			{
				// Clearing the list also empties the adapter still showing it, since adapters hold
				// the list by reference; a fresh adapter is then attached.
				buildingItems.clear();
				buildingAdapter = new AddressAdapter(baseActivity, buildingItems); 
				buildingList.setAdapter(buildingAdapter);
			}
			selectedStreet = null;
			if (streetItems != null)
			{
				streetItems.clear();
				streetAdapter = new AddressAdapter(baseActivity, streetItems); 
				streetList.setAdapter(streetAdapter);
			}
			selectedCity = null; 
			
			searchFrame.hideBubble(0, "", true);
			searchFrame.resetSearchBarHint();
			
			showCityLayout();
		}
		else if (selectedBuilding == null && selectedStreet != null)
		{
			if (streetSearch != null)
				streetSearch.setText("");
			
			selectedBuilding = null;
			if (buildingItems != null)
			{
				buildingItems.clear();
				buildingAdapter = new AddressAdapter(baseActivity, buildingItems); 
				buildingList.setAdapter(buildingAdapter);
			}
			selectedStreet = null; 
			if (streetItems != null)
			{
				streetItems.clear();
				streetAdapter = new AddressAdapter(baseActivity, streetItems); 
				streetList.setAdapter(streetAdapter);
			} 
			
			searchFrame.restorePosition();
			
			showCityLayout();
		}
		else if (selectedBuilding != null)
		{
			if (buildingSearch != null)
				buildingSearch.setText("");
			
			selectedBuilding = null;
			if (buildingItems != null)
			{
				buildingItems.clear();
				buildingAdapter = new AddressAdapter(baseActivity, buildingItems); 
				buildingList.setAdapter(buildingAdapter);
			}
			
			searchFrame.restorePosition();
			
			showStreetLayout();
		}
	}
	
	/**
	 * Finishes the selection at whatever level is currently chosen, for example a city and street
	 * with no house picked. It uses the same hide-keyboard, publish, viewport, clear and notify
	 * order as the list click handlers.
	 */
	public void confirmSelection() {

		View view = baseActivity.getCurrentFocus();
		if (view != null) {  
			InputMethodManager imm = (InputMethodManager)baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);			           
		}

		publishSelection();

		mapListener.setViewport(selectedRegion, selectedCity, selectedStreet, selectedBuilding);

		clearSearchFields();

		addressListener.onAddressSelected();
	}
    
	/**
	 * Starts the animation only when the bar is not already showing, so repeated reloads do not
	 * restart it.
	 */
	public void startCityProgress() {
 
		if (cityProgress != null && !cityProgress.isProgressShowing())
			cityProgress.animateShowProgress();
	} 
	
	public void startStreetProgress() {
 
		if (streetProgress != null && !streetProgress.isProgressShowing())
			streetProgress.animateShowProgress();
	} 
	
	public void startBuildingProgress() {
		 
		if (buildingProgress != null && !buildingProgress.isProgressShowing())
			buildingProgress.animateShowProgress();
	} 

	/**
	 * Hides all three bars whichever one was started, so every show...Search call can end with
	 * this single call.
	 */
	public void hideProgressBars() {

		if (cityProgress != null) {
			cityProgress.animateHideProgress();
		}

		if (streetProgress != null) {
			streetProgress.animateHideProgress();
		}

		if (buildingProgress != null) {
			buildingProgress.animateHideProgress();
		}
	}

	/**
	 * One list row; id, name, coordinates and code come straight from a SearchResult, with code
	 * holding its kind.
	 */
	public class AddressItem extends BaseAddressItem {

		public long id;
		public String name;
		public String code;
		public double longitude;
		public double latitude;
		
		public AddressItem(long id, String name, String code, double longitude, double latitude) {
			this.id = id;
			this.name = name;
			this.code = code;
			this.longitude = longitude;
			this.latitude = latitude;
		}
	}

	public abstract class BaseAddressItem {
		
	}
 
	 // The adapter to be used with the list
	private class AddressAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		 
		/**
		 * Held by reference rather than copied, so callers that clear or replace this list change
		 * what the adapter reports.
		 */
		private List<AddressItem> items;
		private LayoutInflater inflater;
		private Context context;

		public AddressAdapter(Context context, List<AddressItem> items) { 
			inflater = LayoutInflater.from(context);
			this.context = context;
			this.items = items;
		} 
		
		/**
		 * Uses List.get, so a position outside the list throws IndexOutOfBoundsException.
		 */
		public final AddressItem getItemAt(int position) {
			return items.get(position);
		}

		public final AddressItem getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			
			// Every header is an empty plain View, and together with the single header id below
			// the sticky-header list shows no grouping.
			return new View(parent.getContext());
		}

		@Override
		public long getHeaderId(int position) {
			return 0;
		}

		@Override
		public int getCount() { 
			return items.size();
		}

		@Override
		public final long getItemId(int position) {
			// Row ids are just positions, so they change whenever the list is rebuilt.
			return position;
		}

		/**
		 * Reuses convertView when given one and only resets the row's text, so a row layout
		 * holding other state would carry it over between positions.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {

				if(convertView == null){
					LayoutInflater inflater = (LayoutInflater) parent.getContext().                 
							getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(ResourceHelper.getLayoutId("address_listview_row"), parent, false);
				}

				AddressItem data = items.get(position);

				if(data != null) {
					TextView textView_item = convertView.findViewById(ResourceHelper.getId("textView_item"));

					textView_item.setText(data.name);
				}

			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Fired after each finished selection, once the history entry has been written and the
	 * viewport has been sent to the map listener.
	 */
	public interface AddressFragmentListener {
		void onAddressSelected();
	}
  
}
