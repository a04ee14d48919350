/*
 * Process-wide holder for the app's persisted settings and for the list of favourite Poi entries.
 * Settings live in the MYTOWNOFFLINEMAP preferences: getInstance builds the single instance on its
 * first call with a non-null context and loads them once into public fields. Callers then change
 * those fields and call one of the save methods. Favourites are kept separately, as one Gson JSON
 * array under POI_Favorite in POI_APP. Adding, removing and replacing each read the whole array,
 * edit it in memory and write all of it back.
 */
package app.geosearch;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.prirerel.mapyourtown.TownMapApplication;
import resources.ResourceHelper;

public class OfflineMapSettings {

	/**
	 * Returns null if the first call passes a null context. Once an instance exists, later calls
	 * ignore the context argument.
	 */
	public static OfflineMapSettings getInstance(Context context) {
		if (instance == null && context != null) {
			instance = new OfflineMapSettings(context);
		}
		return instance;
	}

	private static OfflineMapSettings instance;
	public String downloadPath;
	public String mapVersion;
	public String lastCity;
	public boolean adsDisabled;
	public boolean notLikeThisApp;
	public boolean rememberRateUs;
	public int runCount;

	private OfflineMapSettings(Context context) {
		loadSettings(context);
	}

	private void loadSettings(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("MYTOWNOFFLINEMAP", Context.MODE_PRIVATE);

		// The path ends with a separator, and this form is both stored and used as the default
		// downloadPath.
		String appLocalPath = context.getFilesDir().getPath() + File.separator;
		File appLocalFile = new File(appLocalPath);
		if ((!appLocalFile.exists() || !appLocalFile.isDirectory())) {
			if (!appLocalFile.mkdirs()) {
				if (!TownMapApplication.isDirWritable(appLocalFile)) {
					if (TownMapApplication.getExternalStorageDirs(context).length > 0)
						TownMapApplication.isDirWritable(appLocalFile);
				}
			}
		}

		if (appLocalFile.exists() && appLocalFile.isDirectory()) {
			TownMapApplication.isDirWritable(appLocalFile);
		}
		// The files directory is written only while no folder is saved, so a folder that
		// saveSettings stored (a move to another storage) is read back.
		SharedPreferences.Editor editor = context.getSharedPreferences("MYTOWNOFFLINEMAP",
				Context.MODE_PRIVATE).edit();
		if (!sharedPreferences.contains("downloadPatch"))
			editor.putString("downloadPatch", appLocalPath);
		editor.commit();
		downloadPath = sharedPreferences.getString("downloadPatch", appLocalPath);
		notLikeThisApp = sharedPreferences.getBoolean("isNotLikeThisApp", false);
		rememberRateUs = sharedPreferences.getBoolean("isRememberMeRateUs", false);
		runCount = sharedPreferences.getInt("countRunApp", 0);
		adsDisabled = sharedPreferences.getBoolean("disabledADS", false);
		String defaultVersion = null;
		try {
			// If the version_maps resource is missing, defaultVersion stays null, so mapVersion is
			// null unless versionMaps was saved earlier.
			defaultVersion = context.getResources().getString(ResourceHelper.getStringId("version_maps"));
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
		mapVersion = sharedPreferences.getString("versionMaps", defaultVersion);
		// An empty string means no city has been stored yet.
		lastCity = sharedPreferences.getString("lastCitySelected", "");
	}

	/**
	 * The city argument is not used. The unfiltered list of all cities is read so that appending
	 * never drops other cities' entries. A null result starts a new list, and duplicates are not
	 * checked.
	 */
	public void addFavorite(Context context, Poi p, String city) {
		ArrayList<Poi> currentList = getFavorites(context, "");
		if (currentList == null) {
			currentList = new ArrayList<Poi>();
		}
		currentList.add(p);
		saveFavorites(context, currentList);
	}
	public final void saveLastCity(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("MYTOWNOFFLINEMAP", Context.MODE_PRIVATE).edit();
		editor.putString("lastCitySelected", lastCity);
		editor.commit();	} 
	public final void saveAdsDisabled(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("MYTOWNOFFLINEMAP", Context.MODE_PRIVATE).edit();
		editor.putBoolean("disabledADS", adsDisabled);
		editor.commit();
	}
	/**
	 * Writes every loaded field except lastCity, which only saveLastCity stores.
	 */
	public final void saveSettings(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("MYTOWNOFFLINEMAP", Context.MODE_PRIVATE).edit();
		editor.putString("downloadPatch", downloadPath);
		editor.putString("versionMaps", mapVersion);
		editor.putBoolean("isNotLikeThisApp", notLikeThisApp);
		editor.putBoolean("isRememberMeRateUs", rememberRateUs);
		editor.putInt("countRunApp", runCount);
		editor.putBoolean("disabledADS", adsDisabled);
		editor.commit();
	}
	/**
	 * Returns null when nothing was ever saved. Otherwise it returns the entries with a non-null
	 * title: all of them when city is empty, or only those whose getCity() equals city, so an
	 * entry with a null city is dropped by any non-empty filter. An exception is printed, and
	 * whatever list had been built by then, possibly null, is returned.
	 */
	public ArrayList<Poi> getFavorites(Context context, String city) {
		ArrayList<Poi> currentList = null;
		try {
			SharedPreferences sharedPreferences= context.getSharedPreferences("POI_APP", Context.MODE_PRIVATE);
			if(!sharedPreferences.contains("POI_Favorite"))
				return null;

			String jsonPreferences = sharedPreferences.getString("POI_Favorite", null);
			// Gson maps the JSON array straight to Poi objects through the short keys in Poi's
			// SerializedName annotations.
			List<Poi> arrayFavorites = new ArrayList<Poi>(Arrays.asList(new Gson().fromJson(jsonPreferences, Poi[].class)));	
			currentList= new ArrayList<Poi>();

			for(int i=0;i<arrayFavorites.size();i++) {
				if(arrayFavorites.get(i).getTitle()!=null)  {
					if(city.length()==0) {
						currentList.add(arrayFavorites.get(i));
					}
					else {
						if(city.equals(arrayFavorites.get(i).getCity()))
							currentList.add(arrayFavorites.get(i));
					}		
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentList;
	}
	/**
	 * List.remove uses Poi.equals, which compares only the date string, so the first stored entry
	 * with the same date is removed regardless of its title or city.
	 */
	public void removeFavorite(Context context, Poi p, String city) {
		ArrayList<Poi> currentList = getFavorites(context, "");
		if (currentList != null) {
			currentList.remove(p);
			saveFavorites(context, currentList);
		}
	}
	/**
	 * Overwrites the whole stored array with currentList. Passing a city-filtered list would
	 * therefore drop every other city's entries.
	 */
	public void saveFavorites(Context context, List<Poi> currentList) {
		SharedPreferences.Editor editor = context.getSharedPreferences("POI_APP", Context.MODE_PRIVATE).edit();
		Gson gson = new Gson();
		String jsonFavorites = gson.toJson(currentList);

		editor.putString("POI_Favorite", jsonFavorites);
		editor.commit();
	}

	/**
	 * oldFavorite is removed and newFavorite is appended at the end, so the edited entry moves to
	 * the last position.
	 */
	public void replaceFavorite(Context context, Poi newFavorite, Poi oldFavorite, String city) {
		ArrayList<Poi> currentList = getFavorites(context, "");
		if (currentList != null) {
			// The match is by date only, as in removeFavorite. If nothing matches, newFavorite is
			// still appended.
			currentList.remove(oldFavorite);
			currentList.add(newFavorite);

			saveFavorites(context, currentList);
		}
	}
}
