/*
 * Runs a point-of-interest search screen over offline map data, with three panels: a category
 * list, the POIs of one category, and name search results across all categories. Categories come
 * from MapDataSource.loadPoiTypes for the host's current map, and tapping one loads the POIs
 * inside a box of about 4 km around the first recent map position, nearest first. A local text
 * filter narrows that category list, and a second field queries POIs by name, both debounced
 * through one Handler. Choosing any POI stores it in search history, then asks the host to show
 * the location and switch to the map tab. The host must be a BaseActivity that implements
 * OnMapListener and SearchFragmentListener, and it supplies recentPositions and currentMap.
 */
package org.prirerel.mapyourtown.maps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.geosearch.Item;
import app.geosearch.MapDataSource;
import app.geosearch.OfflineMapSettings;
import app.geosearch.SearchResult;
import app.search.SearchDao;
import app.search.SearchItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import listeners.OnMapListener;
import util.NumberChecks;
import resources.ResourceHelper;
import resources.ResourceHelper.ResourceNotFoundException;
import util.DebugLog;

import org.prirerel.views.SmartProgressBar;
import org.mapsforge.map.model.IMapViewPosition;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PoiFragment extends Fragment {
	////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////           Fragment Lifecycle methods
	////////////////////////////////////////////////////////////////////////////////////////////////////


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
		// This cast fails with a plain ClassCastException, without the custom message below, when
		// the host is not a BaseActivity.
		baseActivity = (BaseActivity)activity;

		try {
			// The two interface casts rethrow with a message that names the interface the host is
			// missing.
			mapListener = (OnMapListener) getActivity();
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMapListener");
		}

		try {
			listener = (SearchFragmentListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement SearchFragmentListener");
		}

		// Fresh empty lists on every attach mean adapters and searchRunnable find non-null lists
		// before any load has run; the loads later replace them.
		categoryItems = new ArrayList<Category>();
		poiItems = new ArrayList<PoiEntry>();
		filteredPois = new ArrayList<PoiEntry>();
		allPois = new ArrayList<PoiEntry>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		try {
			// Every id is resolved by name through ResourceHelper; if one is missing, the catch
			// only logs, so the returned view may be null or only partly wired, leaving later
			// fields null.
			view = inflater.inflate(ResourceHelper.getLayoutId("fragment_poi"), container, false);

			progressBar = view.findViewById(ResourceHelper.getId("smartProgressBar"));
			// bringToFront draws the progress bar above the lists that share its parent.
			progressBar.bringToFront();

			categoryList = view.findViewById(ResourceHelper.getId("poiList"));
			poiList = view.findViewById(ResourceHelper.getId("poiDataList"));
			allPoisList = view.findViewById(ResourceHelper.getId("poiAllDataList"));

			poiLayout = view.findViewById(ResourceHelper.getId("linearLayoutPoi"));
			poiDataLayout = view.findViewById(ResourceHelper.getId("linearLayoutPoiData"));
			typeLayout = view.findViewById(ResourceHelper.getId("linearLayoutPoiType"));
			allDataLayout = view.findViewById(ResourceHelper.getId("linearLayoutPoiAllData"));

			searchEditText = view.findViewById(ResourceHelper.getId("edtSearchPOI"));
			deleteSearchButton = view.findViewById(ResourceHelper.getId("deletePOI"));

			searchAllEditText = view.findViewById(ResourceHelper.getId("edtSearchAllPOI"));
			deleteAllButton = view.findViewById(ResourceHelper.getId("deleteAllPOI"));

			searchEditText.setLongClickable(false);
			searchAllEditText.setLongClickable(false);

			emptyAllListView = view.findViewById(ResourceHelper.getId("emptyAllElementList"));
			// With an empty view set, the list shows that view whenever its adapter has no rows.
			allPoisList.setEmptyView(emptyAllListView);

			emptyListView = view.findViewById(ResourceHelper.getId("emptyElementList"));
			poiList.setEmptyView(emptyListView);

			searchEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The lowercased text is only measured here; searchRunnable reads the field
					// again when it runs.
					CharSequence cs = s.toString().toLowerCase(Locale.getDefault());
					int len = cs.length();
					if ( len > 0 ) {
						showProgress();

						// Debounce: each keystroke cancels the pending filter and schedules a new
						// one, so typing "cafe" quickly runs the filter once, 500 ms after the
						// last letter.
						handler.removeCallbacks(searchRunnable);
						handler.postDelayed(searchRunnable, 500);

					} else {
						// An emptied field drops the filter result and rebinds the full list of
						// the chosen category.
						if(filteredPois != null) filteredPois.clear();
						poiAdapter = new PoiListAdapter(getActivity(), poiItems);
						poiList.setAdapter(poiAdapter);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			deleteSearchButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Two-step clear: with text present it empties the field and restores the full
					// category POI list; pressed again on an empty field it returns to the
					// category panel and hides the keyboard.
					poiList.setVisibility(View.VISIBLE);

					if (searchEditText.getText().length() > 0)
					{

						searchEditText.setText("");
						poiAdapter = new PoiListAdapter(getActivity(), poiItems);
						poiList.setAdapter(poiAdapter);
					}
					else
					{
						showPoiList();
						hideKeyboard();
					}
					hideProgress();
				}			
			});

			int visibility = (searchEditText.getText().length()>0)?View.VISIBLE:View.GONE;
			deleteAllButton.setVisibility(visibility);

			searchAllEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					CharSequence cs = s.toString().toLowerCase(Locale.getDefault());
					int len = cs.length();
					// Name search needs at least two characters: "a" cancels any pending query and
					// reloads categories, while "ab" queries 500 ms after the last keystroke.
					if ( len >= 2 ) {
						showProgress();

						handler.removeCallbacks(searchAllRunnable);
						handler.postDelayed(searchAllRunnable, 500);

					} else {
						handler.removeCallbacks(searchAllRunnable);
						loadCategories();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// The clear button appears at the same two-character threshold, and an empty
					// field switches back to the category panel.
					int visib = (s.length()>=2)?View.VISIBLE:View.GONE;
					deleteAllButton.setVisibility(visib);

					if(s.length() == 0)
					{
						typeLayout.setVisibility(View.VISIBLE);
						allDataLayout.setVisibility(View.GONE);
					}
				}
			});

			deleteAllButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					if (searchAllEditText != null)
					{
						// setText("") triggers the watcher above, which cancels the query and
						// reloads categories; the adapter is then rebound to allPois, the last
						// result list.
						searchAllEditText.setText("");
						allPoiAdapter = new PoiListAdapter(getActivity(), allPois);
						allPoisList.setAdapter(allPoiAdapter);
						typeLayout.setVisibility(View.VISIBLE);
						allDataLayout.setVisibility(View.GONE);
					}
					hideProgress();
				}			
			});

		} catch ( ResourceNotFoundException e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onDetach() {
		super.onDetach();

	}	

	@Override
	public void onResume() {
		DebugLog.log("PoiFragment.onResume");
		super.onResume();
	}

	@Override
	public void onStart() {
		DebugLog.log("PoiFragment.onStart");
		super.onStart();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
	}


	//==========================  Poi lists  ===================================



	public class Category extends CategoryBase{
		public String name;
		public int iconResId;
		/**
		 * Filled from Item.rank in loadCategories and compared with the parsed POI kind in
		 * PoiListAdapter to choose row icons.
		 */
		public int categoryId;

		public Category(int categoryId, String name, int iconResId)
		{
			this.name = name;
			this.iconResId = iconResId;
			this.categoryId = categoryId;
		}
	}

	public abstract class CategoryBase {
	}


	private class CategoryAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		private LayoutInflater inflater;
		private Context context;
		private List<Category> items;

		public CategoryAdapter(Context context, List<Category> items) {
			inflater = LayoutInflater.from(context);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) 
		{
			HeaderHolder holder = null;
			try {
				if (convertView == null) {
					holder = new HeaderHolder();
					convertView = inflater.inflate(ResourceHelper.getLayoutId("poi_listview_header"), parent, false);
					convertView.setTag(holder);
				} else {
					holder = (HeaderHolder) convertView.getTag();
				}
			} catch ( ResourceNotFoundException e) {
				e.printStackTrace();
			}

			// Header views are inflated but always set GONE, so the sticky list never shows a
			// category header.
			convertView.setVisibility(View.GONE);

			return convertView;
		}

		@Override
		public long getHeaderId(int position) 
		{
			Category category = items.get(position);
			// Header ids are derived from the category name's hash, though the headers stay
			// hidden.
			return category.name.hashCode();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getCategory(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				if (convertView == null) {
					final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(ResourceHelper.getLayoutId("poi_listview_row"), parent, false);
				}

				final Category category = items.get(position);
				// A null entry leaves the row as inflated or recycled.
				if (category == null)
					return convertView;

				final ImageView iconView = convertView.findViewById(ResourceHelper.getId("listview_icon"));
				final TextView textView = convertView.findViewById(ResourceHelper.getId("listview_text"));

				try {
					// getIdentifier returns 0 when no drawable matches the name, so such
					// categories skip the icon update.
					if (category.iconResId != 0) {
						iconView.setImageDrawable(getResources().getDrawable(category.iconResId));
						iconView.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				textView.setText(category.name);

			} catch ( ResourceNotFoundException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		public final Category getCategory(int index) {
			return items.get(index);
		}

		class HeaderHolder {
		}
	}

	public class PoiEntry extends PoiEntryBase{
		public long id;
		public String name;
		/**
		 * Holds the SearchResult kind as text; PoiListAdapter parses it and matches it against
		 * Category.categoryId.
		 */
		public String categoryId;
		public double longitude;
		public double latitude;
		/**
		 * Distance as reported by MapDataSource, shown with the l_meter_value label.
		 */
		public double distance;

		public PoiEntry(long id, String name, String category, double lon, double lat, double dist)
		{
			this.id = id;
			this.name = name;
			this.categoryId = category;
			this.longitude = lon;
			this.latitude = lat;
			this.distance = dist;
		}
	}

	public abstract class PoiEntryBase {
	}


	private class PoiListAdapter extends BaseAdapter implements StickyListHeadersAdapter 
	{
		private LayoutInflater inflater;
		private Context context;
		/**
		 * The adapter keeps the list it is given rather than a copy, so searchRunnable clearing
		 * and refilling filteredPois changes what a bound adapter shows.
		 */
		private List<PoiEntry> items;

		public PoiListAdapter(Context context, List<PoiEntry> items) 
		{
			inflater = LayoutInflater.from(context);
			this.context = context;
			this.items = items;			
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public final PoiEntry getItem(int position) {
			return getPoi(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			try {
				if (convertView == null) {
					final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(ResourceHelper.getLayoutId("poidata_listview_row"), parent, false);
				}

				final PoiEntry poi = items.get(position);
				if (poi == null)
					return convertView;

				final TextView titleView = convertView.findViewById(ResourceHelper.getId("textView_title"));
				final TextView distView = convertView.findViewById(ResourceHelper.getId("textView_dist"));

				titleView.setText(poi.name);


				// "#.##" prints at most two decimals with no trailing zeros: 152.456 becomes
				// "152.46" and 80.0 becomes "80".
				DecimalFormat df = new DecimalFormat("#.##");
				distView.setText(df.format(poi.distance) + " " + getResources().getString(ResourceHelper.getStringId("l_meter_value")));

				final ImageView iconView = convertView.findViewById(ResourceHelper.getId("descpoint"));
				try {
					if (iconView != null) {
						// Recycled rows may still carry an earlier icon, so it is cleared before
						// any category match is sought.
						iconView.setImageDrawable(null);

						// Only a numeric kind is matched: "12" selects the Category whose
						// categoryId is 12, and the loop continues, so the last match wins.
						if(categoryItems != null && !TextUtils.isEmpty(poi.categoryId) && NumberChecks.isNumeric(poi.categoryId))
						{
							int categoryId = Integer.parseInt(poi.categoryId);

							for(Category cat : categoryItems)
							{
								if(categoryId == cat.categoryId)
								{
									iconView.setImageDrawable(getResources().getDrawable(cat.iconResId));
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}				
			} catch ( ResourceNotFoundException e) {
				e.printStackTrace();
			}

			return convertView;
		}

		public final PoiEntry getPoi(int index) {
			return items.get(index);
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// just return an empty view, as we will never show a header.
			return new View(parent.getContext());
		}

		@Override
		public long getHeaderId(int position) {
			// In case you need headers, return the associated header ID
			return 0;
		}
	}



	// ============= Search listening ================

	Runnable searchAllRunnable = new Runnable() 
	{	@Override
	public void run()
	{
		// Posted on the handler by the all-search watcher; it reads the field at run time, so only
		// the text present 500 ms after the last keystroke is searched.
		String text = searchAllEditText.getText().toString().toLowerCase(Locale.getDefault());
		searchAllPois(text);
	}
	};


	/**
	 * Returns true in every case and does nothing when the fragment is not attached.
	 */
	public Boolean searchAllPois(String text)
	{

		if((activity != null) && (baseActivity != null))
		{
			try{
				// selected stays false until a result row is tapped, which isItemSelected reports
				// to the host.
				selected = false;
				typeLayout.setVisibility(View.GONE);
				allDataLayout.setVisibility(View.VISIBLE);

				SearchResult map = baseActivity.currentMap;


				if(settings == null)
				{
					settings = OfflineMapSettings.getInstance(activity);
				}

				// positions is assigned only in loadCategories and loadPoisForCategory, so one of
				// them must run first; otherwise the exception is swallowed by the catch below.
				double currentLon = positions.get(0).getCenter().longitude;
				double currentLat = positions.get(0).getCenter().latitude;

				// Radius and earth radius are in metres; at latitude 0, dlat is about 6.27e-4 rad,
				// or 0.0359 degrees, and at latitude 60 the longitude half-width doubles to about
				// 0.0719 degrees because cosLat is 0.5.
				double radius = 4000.;
				double earthRadius = 6.378E06;

				double cosLat = Math.cos(currentLat * Math.PI / 180.);

				// bounding box of the search radius around the map center, in degrees
				double dlon = radius / (earthRadius * cosLat);
				double dlat = radius / earthRadius;

				double degDlat = Math.asin(dlat) * 180. / Math.PI;
				double degDlon;

				degDlon = Math.asin(dlon) * 180. / Math.PI;

				ArrayList<SearchResult>lst = null;


				// The box is passed as upper and lower latitude, then upper and lower longitude,
				// after the origin, map kind, UI language code and query text; map.kind throws
				// into the catch when no map is selected.
				lst = MapDataSource.searchPoisByName(baseActivity.getStorageDir(), currentLat, currentLon, map.kind, activity.getResources().getConfiguration().locale.getLanguage(), text, currentLat + degDlat, currentLat - degDlat, currentLon + degDlon, currentLon - degDlon);

				if((lst != null) && (lst.size() != 0))
				{
					// Ascending distance puts the nearest POI first.
					Collections.sort(lst, new Comparator<SearchResult>() {
						public int compare(SearchResult one, SearchResult two) {
							return Double.compare(one.distance, two.distance);
						}

					});
				}

				List<PoiEntry> items = new ArrayList<PoiEntry>();
				if((lst != null) && (lst.size() != 0))
				{
					for(int i = 0; i < lst.size(); i++)
					{
						long id = lst.get(i).id;
						String name = lst.get(i).name;
						String category = lst.get(i).kind;
						double lon = lst.get(i).longitude;
						double lat = lst.get(i).latitude;
						double dist = lst.get(i).distance;
						items.add(new PoiEntry(id, name, category, lon, lat, dist));
					}
				}


				if((lst != null) && (lst.size() != 0))
				{
					allPoisList.setVisibility(View.VISIBLE);
				}
				else
				{
					allPoisList.setVisibility(View.GONE);
				}

				hideProgress();

				// allPois keeps this result so the clear button can rebind it.
				allPois = items;
				allPoiAdapter = new PoiListAdapter(activity, items);
				if (allPoisList != null) {

					allPoisList.setAdapter(allPoiAdapter);
					allPoisList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


					allPoisList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// getItemAtPosition yields the PoiEntry from the bound adapter.
							PoiEntry poi = (PoiEntry) allPoisList.getItemAtPosition(position);
							if (poi != null) {
								hideKeyboard();
								// The history entry is stored before the map is asked to show the
								// location and switch tabs.
								addToHistory(poi);

								selected = true;
								mapListener.showLocation(poi.name, poi.latitude, poi.longitude);
								listener.selectMapTab();
							}
						}
					});
				}
				// Focus returns to the field so the user can keep typing after results appear.
				searchAllEditText.requestFocus();
			}catch (Exception e) {
			}
			// Any exception in the block above is silently dropped; the progress bar is still
			// hidden here.
			hideProgress();

		}
		return true;
	}


	// ============= Search listening ================
	Runnable searchRunnable = new Runnable() 
	{	@Override
	public void run()
	{
		// Both query and names are lowercased with the default locale, so the match is a
		// case-insensitive substring: "caf" keeps "Café Central".
		String text = searchEditText.getText().toString().toLowerCase(Locale.getDefault());
		CharSequence cs=text;
		int len = cs.length();

		// The list is cleared in place, so the adapter currently bound to filteredPois shows no
		// rows until it is refilled.
		if(filteredPois != null) filteredPois.clear();

		for(PoiEntry poi : poiItems)
		{
			if((len <= poi.name.length()) && (poi.name.toLowerCase(Locale.getDefault()).contains(cs)))
			{
				filteredPois.add(poi);
			}
		}

		// With no match the list is hidden entirely.
		if((filteredPois != null) && (filteredPois.size() != 0))
		{
			poiList.setVisibility(View.VISIBLE);
		}
		else
		{
			poiList.setVisibility(View.GONE);
		}

		// A new adapter on the refilled list forces the view to redraw.
		poiAdapter = new PoiListAdapter(getActivity(), filteredPois);

		poiList.setAdapter(poiAdapter);
		hideProgress();
	}
	};

	private void hideKeyboard() {
		// The keyboard is hidden through the focused view's window token; with nothing focused the
		// call is skipped.
		View view = baseActivity.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) baseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}


	private void addToHistory(PoiEntry poi) {

		// Name and title1 both carry the POI name, and type1 its category string, so history
		// entries can be replayed as POI selections.
		SearchItem item = new SearchItem();

		String title = item.name = poi.name;		
		item.isPoi = true;
		item.id1 = poi.id;
		item.title1 = title;
		item.lon1 = poi.longitude;
		item.lat1 = poi.latitude;
		item.type1 = poi.categoryId;
		SearchDao.insert(activity, item);
	}

	public void loadCategories()
	{
		if((activity != null) && (baseActivity != null))
		{
			// The progress bar is hidden first, so the category panel never keeps a spinner left
			// over from a search.
			hideProgress();

			try{

				// positions and currentMap are copied from the host here and read by the later
				// searches.
				positions = baseActivity.recentPositions;
				SearchResult map = baseActivity.currentMap;

				currentMap = map;

				// With no map the kind stays empty, and loadPoiTypes is not called at all.
				String kind = "";

				if(map!=null)
				{
					kind = map.kind;
				}


				// POI types load once per fragment instance, and only when a map is selected.
				// After that the cached list is reused.
				if(categories == null)
				{
					if(map != null)
					{
						categories = MapDataSource.loadPoiTypes(baseActivity.getStorageDir(), kind, activity.getResources().getConfiguration().locale.getLanguage());
					}
				}

				List<Category> items = new ArrayList<Category>();
				if(categories != null)
				{
					for(int i = 0; i < categories.size(); i++)
					{
						int value = categories.get(i).rank;
						String name = categories.get(i).label;

						// The drawable is looked up by the trimmed Item.value name in the app
						// package; 0 means none was found.
						int imageId = activity.getResources().getIdentifier(categories.get(i).value.trim(), "drawable", activity.getPackageName());

						// Item.rank becomes the category id passed to loadPoisForCategory.
						items.add(new Category(value, name, imageId));
					}
				}

				categoryItems = items;
				categoryAdapter = new CategoryAdapter(activity, items);
				if (categoryList != null) {
					categoryList.setAdapter(categoryAdapter);
					categoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

					categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// Tapping a category shows progress, loads its POIs, then switches
							// from the category panel to the POI panel.
							showProgress();
							Category category = (Category) categoryList.getItemAtPosition(position);
							loadPoisForCategory(category.categoryId);
							poiLayout.setVisibility(View.GONE);
							poiDataLayout.setVisibility(View.VISIBLE);
						}
					});
				}
			}catch (Exception e) {
			}

		}
	}

	public void loadPoisForCategory(int category)
	{
		// The list is forced visible first because an earlier filter with no match may have hidden
		// it.
		poiList.setVisibility(View.VISIBLE);
		if((activity != null) && (baseActivity != null))
		{
			showProgress();
			try{
				selected = false;

				positions = baseActivity.recentPositions;
				SearchResult map = baseActivity.currentMap;

				currentMap = map;

				if(settings == null)
				{
					settings = OfflineMapSettings.getInstance(activity);
				}

				double currentLon = positions.get(0).getCenter().longitude;
				double currentLat = positions.get(0).getCenter().latitude;

				double radius = 4000.;
				double earthRadius = 6.378E06;

				double cosLat = Math.cos(currentLat * Math.PI / 180.);

				// bounding box of the search radius around the map center, in degrees
				double dlon = radius / (earthRadius * cosLat);
				double dlat = radius / earthRadius;

				double degDlat = Math.asin(dlat) * 180. / Math.PI;
				double degDlon;

				degDlon = Math.asin(dlon) * 180. / Math.PI;


				ArrayList<SearchResult>items = null;

				// This call uses currentMap.kind, so it needs BaseActivity.currentMap to be non-null.
				// Otherwise it throws into the empty catch, and the list stays as before.
				items = MapDataSource.loadPoisByType(baseActivity.getStorageDir(), currentLat, currentLon, currentMap.kind, activity.getResources().getConfiguration().locale.getLanguage(), category, currentLat + degDlat, currentLat - degDlat, currentLon + degDlon, currentLon - degDlon);

				if((items != null) && (items.size() == 0))
				{
					// An empty result hides progress early; it is hidden again after the catch in
					// every path.
					hideProgress();
				}


				if(items != null)
				{
					Collections.sort(items, new Comparator<SearchResult>() {
						public int compare(SearchResult one, SearchResult two) {
							return Double.compare(one.distance, two.distance);
						}

					});
				}

				List<PoiEntry> list = new ArrayList<PoiEntry>();
				if(items != null)
				{
					for(int i = 0; i < items.size(); i++)
					{
						long id = items.get(i).id;
						String name = items.get(i).name;
						String cate = items.get(i).kind;
						double lon = items.get(i).longitude;
						double lat = items.get(i).latitude;
						double dist = items.get(i).distance;
						list.add(new PoiEntry(id, name, cate, lon, lat, dist));
					}
				}


				// poiItems now holds this category's POIs, which the text filter and the clear
				// button read.
				poiItems = list;
				poiAdapter = new PoiListAdapter(activity, list);
				if (poiList != null) {
					poiList.setAdapter(poiAdapter);
					poiList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

					// The filter field takes focus and the soft keyboard is requested, so the user
					// can narrow the list at once.
					searchEditText.requestFocus();
					InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

					poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							PoiEntry poi = (PoiEntry) poiList.getItemAtPosition(position);
							if (poi != null) {
								hideKeyboard();
								addToHistory(poi);

								selected = true;

								mapListener.showLocation(poi.name, poi.latitude, poi.longitude);
								listener.selectMapTab();
							}
						}
					});
				}
			}catch (Exception e) {
			}
			hideProgress();
		}
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////           Methods
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private Activity activity;
	/**
	 * The same host as activity, typed to reach recentPositions, currentMap and getStorageDir.
	 */
	private BaseActivity baseActivity;
	private SmartProgressBar progressBar;
	private LinearLayout poiLayout;
	private LinearLayout poiDataLayout;
	private LinearLayout typeLayout;
	private LinearLayout allDataLayout;
	private StickyListHeadersListView categoryList;
	private StickyListHeadersListView poiList;
	private StickyListHeadersListView allPoisList;

	private CategoryAdapter categoryAdapter;
	private PoiListAdapter poiAdapter;
	private PoiListAdapter allPoiAdapter;

	private List<PoiEntry> poiItems;
	private List<PoiEntry> allPois;
	private List<PoiEntry> filteredPois;
	private List<Category> categoryItems;

	TextView emptyListView;
	EditText searchEditText;
	private Button deleteSearchButton;

	TextView emptyAllListView;
	EditText searchAllEditText;
	private Button deleteAllButton;

	/**
	 * Set to false when a search starts and true when a row is tapped; unboxed by isItemSelected.
	 */
	private Boolean selected = false;

	OnMapListener mapListener;
	SearchFragmentListener listener;
	/**
	 * The center of element 0 is the origin of both searches.
	 */
	ArrayList<IMapViewPosition> positions = null;
	private OfflineMapSettings settings;
	SearchResult currentMap = null;
	/**
	 * POI types cached across loadCategories calls for the life of this instance.
	 */
	private ArrayList<Item> categories;

	/**
	 * Created at construction with the constructing thread's looper; both debounced runnables are
	 * posted and cancelled here.
	 */
	private Handler handler = new Handler();

	/**
	 * showProgress is skipped when the bar is already showing.
	 */
	public void showProgress() {

		if(progressBar != null)
		{
			if (!progressBar.isProgressShowing()) {
				progressBar.showProgress();
			}
		}		
	}

	public void hideProgress() {

		if(progressBar != null) progressBar.hideAll();		
	}


	public boolean isItemSelected()
	{
		return selected;
	}


	/**
	 * The host can ask which panel is showing; these checks return false before the view exists.
	 */
	public boolean isPoiLayoutVisible()
	{
		return (poiLayout != null) && (poiLayout.getVisibility()==View.VISIBLE);
	}

	public boolean isAllDataLayoutVisible()
	{
		return (allDataLayout != null) && (allDataLayout.getVisibility() == View.VISIBLE);
	}

	public boolean isPoiDataLayoutVisible()
	{
		return (poiDataLayout != null) && (poiDataLayout.getVisibility()==View.VISIBLE);
	}

	/**
	 * Returns from the POI panel to the category panel without touching the name-search panels.
	 */
	public void showPoiList()
	{
		poiLayout.setVisibility(View.VISIBLE);
		poiDataLayout.setVisibility(View.GONE);
	}

	/**
	 * Resets to plain category browsing by hiding both result panels.
	 */
	public void showTypeList()
	{
		poiLayout.setVisibility(View.VISIBLE);
		poiDataLayout.setVisibility(View.GONE);
		allDataLayout.setVisibility(View.GONE);
		typeLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The host implements this to switch to the map tab once a POI has been chosen.
	 */
	public interface SearchFragmentListener {
		public void selectMapTab();
	}
}
