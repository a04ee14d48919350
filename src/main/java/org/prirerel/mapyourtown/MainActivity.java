/*
 * Shows an offline vector map read from a map file in the download folder, with location tracking,
 * favourites, POI and address search, distance measuring, point-to-point routing on a prebuilt
 * routing graph, a banner ad and an in-app purchase that turns the banner off. onCreate builds the
 * drawer, the map view, the tile cache, the GPS info dialog and the billing client, and onStart
 * calls loadMap, which picks the first listed map, builds the tile layer and re-adds favourites
 * and any route, while onStop destroys every layer, so each start rebuilds the overlays. A long
 * press on the map goes to handleLongPress (route or favourite menu) and a tap goes to
 * handleMapTap (measuring). All overlays live in layerManagers.get(0), the layer manager of the
 * one map view that setupMapView adds. gpsLocationListener keeps lastLocation and
 * myLatitude/myLongitude for centring and routing, while GpsListener keeps satellite, accuracy and
 * speed figures for the GPS info dialog.
 */
package org.prirerel.mapyourtown;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.GPXEntry;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;

import app.geosearch.SearchResult;
import app.geosearch.PoiAdapter;
import app.geosearch.Poi;
import app.geosearch.OverlayBubble;
import app.geosearch.MapDataSource;
import app.geosearch.OfflineMapSettings;
import app.geosearch.LocationLayer;
import app.geosearch.Item;
import app.geosearch.FavoritesAdapter;
import routing.VehicleProfile;
import drawer.DrawerItem;
import drawer.DrawerAdapter;
import tasks.BackgroundTask;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import resources.ResourceHelper;
import resources.RandomString;
import util.ViewUtils;
import util.DebugLog;
import util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.prirerel.views.STextView;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidResourceBitmap;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.util.MapViewPositionObserver;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.LayerManager;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.view.FrameBuffer;

import com.android.billingclient.api.SkuDetailsResponseListener;

@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Product id of the ad-free purchase: the app package name followed by ".purchased".
	 * launchPurchaseFlow asks for it, and both billing callbacks in setupBilling compare each
	 * purchase's SKUs against it before setting adsDisabled.
	 */
	static final String PURCHASED_KEY = TownMapApplication.getAppPackage() + ".purchased";
	/**
	 * Solid line of the last successful route. calculateRoute sets it, clearOverlays removes it
	 * from the map, and refreshRouteLayers adds it back after loadMap has rebuilt the layers.
	 */
	Polyline routePolyline;
	/**
	 * One marker per routing instruction; rebuilt from routeWrapper by refreshRouteLayers rather
	 * than reused.
	 */
	ArrayList<Marker> routeTurnMarkers;
	/**
	 * The last successful route, kept so the turn markers can be rebuilt after a restart of the
	 * layers.
	 */
	PathWrapper routeWrapper;
	/**
	 * Marker put at the map centre while a route is calculated; removed on success or by
	 * clearOverlays.
	 */
	Marker waitMarker;
	/**
	 * The map view from the layout; setupMapView adds it as the only entry of mapViews.
	 */
	MapView mapView;
	/**
	 * Marker whose edit dialog is open; the dialog's OK button removes it before the edited marker
	 * is added.
	 */
	private Marker favoriteMarker;
	/**
	 * Bubble left by a pick in the POI search; removed when it is saved as a favourite or the save
	 * is cancelled.
	 */
	private Marker poiMarker;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private RelativeLayout mainLayout;
	/**
	 * Created by createTileCache from the first map view's tile size, so setupMapView must run
	 * first; purged on every loadMap and in onDestroy.
	 */
	protected TileCache tileCache;
	/**
	 * Favourites of the current map, loaded when the favourites dialog opens; the dialog's filter
	 * reads from this list and a delete replaces it.
	 */
	private List<Poi> favoritesList;
	/**
	 * Layer that draws the user's position; created by loadMap or ActivateMyPlace, stopped and set
	 * to null in onPause, so it is rebuilt on the next start.
	 */
	private LocationLayer followMarker;
	/**
	 * Favourite that the last tapped favourite marker matched; the edit dialog's buttons act on
	 * it.
	 */
	private Poi selectedFavorite;
	/**
	 * layerManagers, mapViewPositions and mapViews are filled in onCreate in that order; index 0
	 * is the one map view, which all overlay and zoom code uses.
	 */
	protected ArrayList<LayerManager> layerManagers = new ArrayList<LayerManager>();
	protected ArrayList<MapViewPosition> mapViewPositions = new ArrayList<MapViewPosition>();
	protected ArrayList<MapView> mapViews = new ArrayList<MapView>();
	/**
	 * Tile renderer over multiMapStore; its data store's bounding box decides whether a point lies
	 * inside the loaded map.
	 */
	protected TileRendererLayer mapLayer;
	/**
	 * Value of the "language_map" preference ("default" unless set); passed to the top-city lookup
	 * in restoreMapPosition.
	 */
	protected String mapLanguage = "";
	private String[] drawerItemNames;
	private TypedArray drawerItemIcons;
	private ArrayList<DrawerItem> drawerEntries;
	private DrawerAdapter drawerAdapter;
	private ActionBarDrawerToggle drawerToggle;
	private androidx.appcompat.app.ActionBar actionBar;

	private CharSequence windowTitle;
	private CharSequence drawerTitle;
	/**
	 * Map position and map kind captured in onPause; loadMap returns to the position only when the
	 * kind still matches, and clears it either way.
	 */
	private MapPosition savedMapPosition;
	private String savedMapId;
	ImageView zoomInButton;
	ImageView zoomOutButton;
	ArrayList<Item> poiTypes;
	MultiMapDataStore multiMapStore;
	private ArrayList<SearchResult> searchResults;
	private MapFile mapFile;
	/**
	 * Settings singleton holding favourites, the download path, the run counter and the ads flag;
	 * several methods fetch it lazily when it is still null.
	 */
	private OfflineMapSettings favoriteStore;
	private String mapDirPath;
	private ArrayList<Poi> filteredFavorites;
	/**
	 * Number of maps found by loadMap; while it is 0, ActivateMyPlace and runSearch return at
	 * once.
	 */
	private int mapCount;
	private FrameBuffer frameBuffer = mapView != null ? mapView.getFrameBuffer() : null;
	/**
	 * Length of the text in the open search box; names shorter than it are skipped by both
	 * filters.
	 */
	int searchLength = 0;
	int searchTextLength = 0;
	Bitmap markerBitmap;
	private LocationManager locationManager;
	/**
	 * Provider states, refreshed by updateGpsStatus and loadMap; ActivateMyPlace asks for location
	 * settings when both are false.
	 */
	private boolean gpsEnabled;
	private boolean networkEnabled;
	/**
	 * Map entry whose kind names the map file and keys favourites and POI lookups; null until
	 * loadMap reaches the point of choosing it.
	 */
	protected SearchResult currentMap = null;
	private String purchaseId;
	AlertDialog cityDialog=null, streetDialog=null, buildingDialog=null;
	private AlertDialog searchDialog=null;
	private AlertDialog favoritesDialog=null;
	SearchResult selectedCity = null;
	SearchResult selectedStreet = null;
	SearchResult selectedBuilding = null;
	SearchResult topCity = null;
	// The address search runs on this one map: all three are currentMap, set in loadMap.
	SearchResult defaultCity, searchMap, displayedMap;
	Boolean cityDialogShowing =false;
	Boolean streetDialogShowing = false;
	Boolean buildingDialogShowing = false;
	/**
	 * Zero time and distance ask the providers for every update they produce.
	 */
	private long locationMinTime = 0;
	private float locationMinDistance = 0f;
	/**
	 * Routing engine; assigned on the background thread of loadRoutingGraph, after which
	 * routingReady is set on the UI thread. handleLongPress checks routingReady before
	 * calculateRoute uses this.
	 */
	private GraphHopper graphHopper;
	/**
	 * First point picked for a route, or the current location when handleLongPress finds both
	 * inside the map.
	 */
	private LatLong routeStart;
	private Dialog aboutDialog;
	/**
	 * Second point picked; a non-null value when a new press comes in means the previous route is
	 * finished, so that press starts a new route.
	 */
	private LatLong routeEnd;
	private Dialog gpsInfoDialog;
	/**
	 * Display density; route line width, arrow size and arrow spacing are multiplied by it so they
	 * look the same on every screen.
	 */
	private float screenDensity;
	private TextView latitudeText;
	private TextView longitudeText;
	private TextView qualityText;
	private TextView satsTotalText;
	private TextView satsUsedText;
	private TextView speedText;
	/**
	 * Satellites reported and those used in the fix, counted on each GPS status event by
	 * GpsListener.
	 */
	private int satsTotal;
	private int satsUsed;
	/**
	 * Mean of the last ten reported accuracies in metres; getGpsStatusText grades it.
	 */
	private float gpsAccuracy;
	/**
	 * True between a GPS start or fix event and a stop event; false makes the status read as
	 * disabled.
	 */
	private boolean gpsFixed;
	private boolean gpsHasFix;
	/**
	 * Position shown in the GPS info dialog, written only by GpsListener.
	 */
	private double currentLatitude;
	private double currentLongitude;
	/**
	 * Position used for centring; 0 stands for not yet known, which ActivateMyPlace and loadMap
	 * both test.
	 */
	private double myLatitude;
	private double myLongitude;
	/**
	 * Speed in km/h from the last GPS fix, shown in the GPS info dialog.
	 */
	private int speedKmh;
	Button gpsInfoExitButton;
	/**
	 * Set by setupAdBanner from the configuration; adjustControlPadding reads it on later
	 * rotations.
	 */
	private boolean isLandscape = false;
	private AdView adView = null;
	private boolean firstAdFlag = false;
	private boolean secondAdFlag = false;
	/**
	 * Latest non-null location from gpsLocationListener; used for the route start, distances and
	 * the shared location text.
	 */
	private Location lastLocation;
	
	private  com.android.billingclient.api.BillingClient billingClient;
	/**
	 * Becomes true only after the routing graph has been loaded on the background thread.
	 */
	private boolean routingReady = false;
	Polyline routeArrowPolyline;
	/**
	 * The instruction bubble that is open, if any; only one is kept, so opening another or
	 * long-pressing removes it.
	 */
	Marker tappedTurnMarker = null;
	/**
	 * Checkbox of the routing disclaimer; ticking it stops the disclaimer from showing again.
	 */
	CheckBox skipRoutingWarningBox = null;
	/**
	 * Vehicle for the next route; reset to CAR and then read from the "route_profile" preference
	 * before each calculation.
	 */
	VehicleProfile routeVehicle = VehicleProfile.CAR;
	Marker routeStartMarker;
	Marker routeEndMarker;
	/**
	 * Sends every map position change to onZoomChanged; removed in destroyMapViews.
	 */
	MapViewPositionObserver positionObserver;
	/**
	 * GPS status and location listener registered in onResume when a GPS provider exists, and
	 * removed again in onPause.
	 */
	private GpsListener gpsListener;
	private LocationManager gpsStatusManager;
	/**
	 * Drawable ids resolved when a route point is picked; 0 means unresolved, and the matching
	 * marker is then not drawn.
	 */
	int routeEndIconId = 0;
	int routeStartIconId = 0;
	int routeWaitIconId = 0;

	/**
	 * Receives updates from both the network and GPS providers; registered in loadMap and onResume
	 * and removed in onPause.
	 */
	private final LocationListener gpsLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// A null location sets the stored position back to 0, the not-yet-known marker, and
			// hides the info button.
			if (location == null) {
				myLatitude = 0.0;
				myLongitude = 0.0;
				try {
					findViewById(ResourceHelper.getId("imageButtonInfo")).setVisibility(View.INVISIBLE);
				} catch (ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
				return;
			}
			lastLocation = location;
			// lastLocation is set first because updateGpsStatus reads its accuracy to decide
			// whether the info button shows.
			updateGpsStatus();
			myLatitude = location.getLatitude();
			myLongitude = location.getLongitude();
		}

		@Override
		public void onProviderDisabled(String provider) {
			updateGpsStatus();
		}

		@Override
		public void onProviderEnabled(String provider) {
			updateGpsStatus();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	  
	 /**
	  * Re-reads both provider states and shows imageButtonInfo only when isLocationAccurate
	  * passes: a provider on, a known location, and accuracy of 50 m or better. Example: GPS on
	  * and accuracy 35 m shows the button; 80 m hides it.
	  */
	 private void updateGpsStatus() {
		    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		    networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		    boolean isAccurate = isLocationAccurate();			
		    try {
				if (isAccurate) {
				    findViewById(ResourceHelper.getId("imageButtonInfo")).setVisibility(View.VISIBLE);
				}	else{
					findViewById(ResourceHelper.getId("imageButtonInfo")).setVisibility(View.INVISIBLE);
				}
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}		
		    
	 }

	// arrow shape used as the dash of the route direction line
	static Path createArrowPath(float length, float width) {
		  // Traced with length 16 and width 12: from (0,-6) to the tip (16,0), down to (0,6), in
		  // to the notch at (3,0) and closed back, giving an arrow pointing along +x, the
		  // direction PathDashPathEffect.Style.ROTATE turns along the line.
		  Path path = new Path();
		  path.moveTo(0, -width / 2);
		  path.lineTo(length, 0);
		  path.lineTo(0, width / 2);
		  path.lineTo(width / 4, 0);
		  path.close();
		  return path;
	}
		
	/**
	 * recreate builds a new instance of the activity with the same intent, so onCreate re-reads
	 * the saved ads flag and rebuilds the drawer and the banner; the billing callbacks rely on
	 * this.
	 */
	@SuppressLint("NewApi")
    public static final void restartActivity(Activity act){
        act.recreate();
    }
	
	/**
	 * Called on rotation to decide again whether the two corner buttons must move below the
	 * banner, by topPadding = 10 dp plus the banner height. Any exception, for example a button
	 * not found, is swallowed and leaves the padding as it was.
	 */
	private void adjustControlPadding(){
		try {
			Display display = getWindowManager().getDefaultDisplay();
			int height = AdSize.SMART_BANNER.getHeightInPixels(this);
			int adviewWidth = adView.getMeasuredWidth();
			Point outSize = new Point();
			display.getSize(outSize);
			int displayWidth = outSize.x;
			ImageButton left_button = null;
			ImageButton right_button = null;				
			try {
				left_button = (ImageButton) findViewById(ResourceHelper.getId("imageWarning"));
				right_button = (ImageButton) findViewById(ResourceHelper.getId("imageSearch"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}			
			RelativeLayout.LayoutParams leftControllerRight_lp = (RelativeLayout.LayoutParams) left_button .getLayoutParams();
            RelativeLayout.LayoutParams rightcontrollerLeft_lp = (RelativeLayout.LayoutParams) right_button.getLayoutParams();
        	int defPadding_px = (int) ViewUtils.dpToPx(10, this);
        	int topPadding = defPadding_px + height;
            
        	Boolean slideBelow = false; 
        	 
			// With both widths non-zero: a banner as wide as the screen always pushes the buttons
			// down; otherwise, if the side gap (displayWidth - adviewWidth) / 2 is wider than the
			// left button, they move down only when isLandscape is true, and if not, only when it
			// is false. Example: 1920 px screen, 728 px banner, gap 596 px, button 120 px: down
			// only in landscape. isLandscape is the value setupAdBanner stored.
			if ( (displayWidth != 0 && adviewWidth != 0) 
				&& ((displayWidth != 0 && adviewWidth != 0) 
					&& ((displayWidth == adviewWidth) ||  
						((((displayWidth != 0 && adviewWidth != 0) 
							&& displayWidth > adviewWidth) 
							&& ((displayWidth - adviewWidth) / 2 > left_button.getWidth()))
							? this.isLandscape : !this.isLandscape)))
			){  
			   slideBelow = true;
			}
        	
			// Offline, the buttons get the plain 10 dp padding whatever slideBelow says.
			boolean networkEnabled = NetworkUtils.isOnline(this);
			if (networkEnabled){
				if (slideBelow) {				
					left_button.setPadding(defPadding_px, topPadding, 0, 0);
					left_button.setLayoutParams(leftControllerRight_lp);
					right_button.setPadding(0, topPadding, defPadding_px, 0);
				} else {
					left_button.setPadding(defPadding_px, defPadding_px, 0, 0);
					left_button.setLayoutParams(leftControllerRight_lp);
					right_button.setPadding(0, defPadding_px, defPadding_px, 0);
				}
			}else{
				left_button.setPadding(defPadding_px, defPadding_px, 0, 0);
				left_button.setLayoutParams(leftControllerRight_lp);
				right_button.setPadding(0, defPadding_px, defPadding_px, 0);
			}			
			
			right_button.setLayoutParams(rightcontrollerLeft_lp);    				
		}catch (Exception e){}
	}	

	/**
	 * Copies the GPSListener figures into the dialog's text views; String.format uses the default
	 * locale, so the decimal separator can be a comma. Any exception, such as views that were not
	 * found, is swallowed.
	 */
	private void updateGpsInfoText() {
		try {
			latitudeText.setText(String.format("%.6f", currentLatitude));
			longitudeText.setText(String.format("%.6f", currentLongitude));
			try {
				speedText.setText(speedKmh + " "+getResources().getString(ResourceHelper.getStringId("gpsinfo_Speed_Meter")));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}			
			qualityText.setText(getGpsStatusText());
			satsTotalText.setText(Integer.toString(satsTotal));
			satsUsedText.setText(Integer.toString(satsUsed));
		}catch(Exception e){}
	}
    
    /**
     * Throws when the string resource is missing; setupAdBanner's catch-all absorbs that and no
     * banner is added.
     */
    private final String getBannerAdUnitId() throws ResourceHelper.ResourceNotFoundException {
    	return getResources().getString(ResourceHelper.getStringId("adUnitIdBanner"));
    }

    /**
     * Does nothing once ads are off; otherwise stores a fresh 36-character random string in
     * purchaseId and starts the flow for PURCHASED_KEY.
     */
    private void startPurchase() {
		  if (favoriteStore == null) {
			 favoriteStore = OfflineMapSettings.getInstance(this);
		  }
		  if (!favoriteStore.adsDisabled ){
			 purchaseId = new RandomString(36).generate();
			 launchPurchaseFlow(PURCHASED_KEY);
		 }
    }

    /**
     * Returns a clickable pin whose tap opens a palette of eight pins in two rows of four. Picking
     * one sets the pin image and stores its colour index 1..8 as the tag; callers read the tag
     * with Integer.valueOf(getTag().toString()) as the favourite's level.
     */
    private ImageView createFavoriteIcon() {
    	final ImageView icon = new ImageView(this);
    	try {
			icon.setImageResource(ResourceHelper.getDrawableId("fav_blue"));
		} catch (ResourceHelper.ResourceNotFoundException e2) {
			e2.printStackTrace();
		}		
    	icon.setClickable(true);
    	icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new palette dialog is built on every tap; each pin dismisses it after setting
				// the colour.
				final Dialog dialog = new Dialog(MainActivity.this);
                LinearLayout createLayout = new LinearLayout(MainActivity.this);
                createLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout tLayout = new LinearLayout(MainActivity.this);
                tLayout.setOrientation(LinearLayout.HORIZONTAL);
                tLayout.setGravity(Gravity.CENTER);
                tLayout.setPadding(10, 10, 10, 10);

                ImageView fav_blue_pr = new ImageView(MainActivity.this);
                fav_blue_pr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
                try {
                	fav_blue_pr.setImageResource(ResourceHelper.getDrawableId("fav_blue_pr"));
				} catch (ResourceHelper.ResourceNotFoundException e2) {
					e2.printStackTrace();
				}
                
                fav_blue_pr.setClickable(true);
                fav_blue_pr.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							icon.setImageResource(ResourceHelper.getDrawableId("fav_blue"));
							// Indexes run blue 1, brown 2, green 3, orange 4, pink 5, purple 6,
							// red 7, yellow 8, the same order createFavoriteMarker's switch uses.
							icon.setTag(1);
	                    	dialog.dismiss();							
						} catch (ResourceHelper.ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});

                ImageView fav_brown_pr = new ImageView(MainActivity.this);
                try {
                	fav_brown_pr.setImageResource(ResourceHelper.getDrawableId("fav_brown_pr"));						
				} catch (ResourceHelper.ResourceNotFoundException e2) {
					e2.printStackTrace();
				}
                
                fav_brown_pr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
                fav_brown_pr.setClickable(true);
                fav_brown_pr.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							icon.setImageResource(ResourceHelper.getDrawableId("fav_brown"));
							icon.setTag(2);
	                    	dialog.dismiss();							
						} catch (ResourceHelper.ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});

                ImageView fav_green_pr = new ImageView(MainActivity.this);
                fav_green_pr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
				try {
					fav_green_pr.setImageResource(ResourceHelper.getDrawableId("fav_green_pr"));
				} catch (ResourceHelper.ResourceNotFoundException e2) {
					e2.printStackTrace();
				}
                fav_green_pr.setClickable(true);
                fav_green_pr.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							icon.setImageResource(ResourceHelper.getDrawableId("fav_green"));
							icon.setTag(3);
	                    	dialog.dismiss();							
						} catch (ResourceHelper.ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
                
                ImageView fav_orange_pr = new ImageView(MainActivity.this);
                fav_orange_pr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
                try {
                	fav_orange_pr.setImageResource(ResourceHelper.getDrawableId("fav_orange_pr"));
				} catch (ResourceHelper.ResourceNotFoundException e2) {
					e2.printStackTrace();
				}
                fav_orange_pr.setClickable(true);
                fav_orange_pr.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							icon.setImageResource(ResourceHelper.getDrawableId("fav_orange"));
							icon.setTag(4);
	                    	dialog.dismiss();							
						} catch (ResourceHelper.ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
                
                tLayout.addView(fav_blue_pr);
                tLayout.addView(fav_brown_pr);
                tLayout.addView(fav_green_pr);        
                tLayout.addView(fav_orange_pr);
                
                LinearLayout tLayout1 = new LinearLayout(MainActivity.this);
                tLayout1.setOrientation(LinearLayout.HORIZONTAL);
                tLayout1.setGravity(Gravity.CENTER);
                tLayout1.setPadding(10, 10, 10, 10);
                
                ImageView fav_pink_pr = new ImageView(MainActivity.this);
                fav_pink_pr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
                try {
                	fav_pink_pr.setImageResource(ResourceHelper.getDrawableId("fav_pink_pr"));
				} catch (ResourceHelper.ResourceNotFoundException e2) {
					e2.printStackTrace();
				}
                fav_pink_pr.setClickable(true);
                fav_pink_pr.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							icon.setImageResource(ResourceHelper.getDrawableId("fav_pink"));
							icon.setTag(5);
	                    	dialog.dismiss();							
						} catch (ResourceHelper.ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});

                ImageView fav_purple_pr = new ImageView(MainActivity.this);
                try {
                	fav_purple_pr.setImageResource(ResourceHelper.getDrawableId("fav_purple_pr"));
				} catch (ResourceHelper.ResourceNotFoundException e2) {
					e2.printStackTrace();
				}
                fav_purple_pr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
                fav_purple_pr.setClickable(true);
                fav_purple_pr.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							icon.setImageResource(ResourceHelper.getDrawableId("fav_purple"));
							icon.setTag(6);
	                    	dialog.dismiss();							
						} catch (ResourceHelper.ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});

                ImageView fav_red_pr = new ImageView(MainActivity.this);
                fav_red_pr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
                try {
                	fav_red_pr.setImageResource(ResourceHelper.getDrawableId("fav_red_pr"));
				} catch (ResourceHelper.ResourceNotFoundException e2) {
					e2.printStackTrace();
				}
                fav_red_pr.setClickable(true);
                fav_red_pr.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							icon.setImageResource(ResourceHelper.getDrawableId("fav_red"));
	                    	icon.setTag(7);
	                    	dialog.dismiss();							
						} catch (ResourceHelper.ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
                
                ImageView fav_yellow_pr = new ImageView(MainActivity.this);
                fav_yellow_pr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
				try {
					fav_yellow_pr.setImageResource(ResourceHelper.getDrawableId("fav_yellow_pr"));
				} catch (ResourceHelper.ResourceNotFoundException e2) {
					e2.printStackTrace();
				}
                fav_yellow_pr.setClickable(true);
                fav_yellow_pr.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							icon.setImageResource(ResourceHelper.getDrawableId("fav_yellow"));
	                    	icon.setTag(8);
	                    	dialog.dismiss();							
						} catch (ResourceHelper.ResourceNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
                
                tLayout1.addView(fav_pink_pr);
                tLayout1.addView(fav_purple_pr);
                tLayout1.addView(fav_red_pr);        
                tLayout1.addView(fav_yellow_pr);
                
                try {
					dialog.setTitle(MainActivity.this.getResources().getString(ResourceHelper.getStringId("fv_color")));
				} catch (ResourceHelper.ResourceNotFoundException e1) {
					e1.printStackTrace();
				}
                createLayout.addView(tLayout);
                createLayout.addView(tLayout1);                
                dialog.setContentView(createLayout);
                dialog.show();
				}			
		});
    	try {
			// Until a colour is picked, the tag is the fav_blue drawable id rather than 1, so a
			// favourite saved without picking stores that value as its level;
			// createFavoriteMarker's default case still draws it blue, and refreshFavoriteMarkers
			// handles values above 8.
			icon.setTag(ResourceHelper.getDrawableId("fav_blue"));
		} catch (ResourceHelper.ResourceNotFoundException e2) {
			e2.printStackTrace();
		}
        return icon;
    }
	
	/**
	 * Zoom in works below level 19 and zoom out above level 8; at 19 the plus button is disabled
	 * and shows the pressed image. Example: level 8 disables minus, level 12 enables both.
	 */
	private void updateZoomButtons(int zoomLevel) {
		boolean isZoomInEnabled = zoomLevel < 19;
		boolean isZoomOutEnabled = zoomLevel > 8;
		zoomInButton.setEnabled(isZoomInEnabled);
		zoomOutButton.setEnabled(isZoomOutEnabled);		
		boolean isEnabled = zoomInButton.isEnabled();
		try {
			if (isEnabled) {
				zoomInButton.setImageResource(ResourceHelper.getDrawableId("zoom_plus_translucent"));
			} else {
				zoomInButton.setImageResource(ResourceHelper.getDrawableId("zoom_plus_pressed_translucent"));
			}
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
		isEnabled = zoomOutButton.isEnabled();
		try {
			if (isEnabled) {
				zoomOutButton.setImageResource(ResourceHelper.getDrawableId("zoom_minus_translucent"));
			} else {
				zoomOutButton.setImageResource(ResourceHelper.getDrawableId("zoom_minus_pressed_translucent"));
			}
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes every route overlay from the map, but the fields keep their objects, so
	 * refreshRouteLayers can add the route lines back later.
	 */
	private void clearOverlays() {
		 if (routeStartMarker != null) {
		      this.layerManagers.get(0).getLayers().remove(this.routeStartMarker);
		 }	
		 if (routeEndMarker != null ) {
			  this.layerManagers.get(0).getLayers().remove(this.routeEndMarker);
		 }
		 if (routeArrowPolyline != null) {
			  this.layerManagers.get(0).getLayers().remove(routeArrowPolyline);
		 }
		 if (routePolyline != null) {
			  this.layerManagers.get(0).getLayers().remove(routePolyline);
		 }
		 if (routeTurnMarkers != null) {
			   for (int i = 0; i < routeTurnMarkers.size(); i++) {
				  this.layerManagers.get(0).getLayers().remove(routeTurnMarkers.get(i));
			   }
		 }
		 if (waitMarker != null) {
			  this.layerManagers.get(0).getLayers().remove(this.waitMarker);
		 }
    }

	/**
	 * Maps levels 2..8 to their coloured pins; 1, 0 and any value outside 2..8 fall to blue. The
	 * vertical offset of minus half the bitmap height lifts the bitmap so its bottom edge sits on
	 * the point. The new bubble also replaces markerBitmap, which is shared state overwritten by
	 * every bubble built here.
	 */
	private Marker createFavoriteMarker(String address, LatLong geoPoint,int favIconType) {
		String drawableName = "fav_blue";
		final TextView view = new TextView(this);
		int drawable = 1;
		try {
			drawable = ResourceHelper.getDrawableId("fav_blue");
			switch (favIconType) {
				case 2:
					drawableName = "fav_brown";
					break;
				case 3:
					drawableName = "fav_green";
					break;
                case 4:
                    drawableName = "fav_orange";
                    break;
                case 5:
                    drawableName = "fav_pink";
                    break;
                case 6:
                    drawableName = "fav_purple";
                    break;
                case 7:
                    drawableName = "fav_red";
                    break;
                case 8:
                    drawableName = "fav_yellow";
                    break;
                default:
                    break;
			}
			drawable = ResourceHelper.getDrawableId(drawableName);
		} catch (ResourceHelper.ResourceNotFoundException e1) {
			e1.printStackTrace();
		}
		OverlayBubble.setBackground(view, this.getResources().getDrawable(drawable));
		this.markerBitmap = OverlayBubble.createBitmap(this, view);
		this.markerBitmap.incrementRefCount();
		return new Marker(geoPoint, this.markerBitmap, 0, -this.markerBitmap.getHeight() / 2) {
	            @Override
	            public boolean onLongPress(LatLong geoPoint, org.mapsforge.core.model.Point viewPosition, org.mapsforge.core.model.Point tapPoint) {
	                // Returning true for a press on the marker marks it as handled, so the tile
	                // layer's handleLongPress menu does not open over it.
	                if (contains(viewPosition, tapPoint)) {
	                    return true;
	                }
	                return false;
	            }
                @Override
                public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point viewPosition, org.mapsforge.core.model.Point tapPoint) {
                    // Finds the stored favourite with exactly the marker's coordinates; exact
                    // double equality holds because the marker was built from those stored values.
                    // selectedFavorite and favoriteMarker are overwritten on each pass, so on a
                    // match they hold the matched entry when the edit dialog opens.
                    if (contains(viewPosition, tapPoint)) {
                        List<Poi> favoritesList = favoriteStore.getFavorites(MainActivity.this, currentMap.kind);
                        if (favoritesList != null && favoritesList.size() > 0) {
                      	  for (int j = 0; j < favoritesList.size(); j++) {
                      		  selectedFavorite = favoritesList.get(j);
                              favoriteMarker = this;                      		  
                      		  if (this.getLatLong().latitude == selectedFavorite.getLatitude() && this.getLatLong().longitude == selectedFavorite.getLongitude()) {	
                      			try {
                          			if (lastLocation != null ) {
    										DecimalFormat decimalFormat = new DecimalFormat("#.##");
    										Double dDistance = MapDataSource.distanceMeters(lastLocation.getLatitude(), lastLocation.getLongitude(), this.getLatLong().latitude, this.getLatLong().longitude);
    										String resultDouble = decimalFormat.format(dDistance) + " " + getResources().getString(ResourceHelper.getStringId("l_meter_value"));
    										String strFavText = selectedFavorite.getTitle()+ " , "+ getResources().getString(ResourceHelper.getStringId("mp_added")) + " " + selectedFavorite.getDate();
                          		   	} else {
                          		   		String strFavText = selectedFavorite.getTitle()+ " , "+ getResources().getString(ResourceHelper.getStringId("mp_added")) + " " + selectedFavorite.getDate();
                          		   	}
                          		} catch (ResourceHelper.ResourceNotFoundException e2) {
                          			e2.printStackTrace();
                          		}								

                    			 // The pin starts blue; a non-zero stored level changes its image
                    			 // and sets the tag to that level, so OK keeps the colour if none
                    			 // is picked.
                    			 final ImageView iconButton = createFavoriteIcon();
                    			 try {
                    				 // Level 1 and values outside 2..8 take the default branch:
                    				 // blue image, but the tag still gets the stored level.
                    				 if (selectedFavorite.getLevel() != 0) {
                    					    int drawable;
                    					    String iconName;
    										switch (selectedFavorite.getLevel()) {
    									        case 2:
    									        	iconName = "fav_brown";
    									        	drawable = ResourceHelper.getDrawableId(iconName);
    									        	break;
    									        case 3:
    									        	iconName = "fav_green";
    									        	drawable = ResourceHelper.getDrawableId(iconName);
    									        break;
                                                case 4:
                                                    iconName = "fav_orange";
                                                    drawable = ResourceHelper.getDrawableId(iconName);
	                                            break;
                                                case 5:
                                                    iconName = "fav_pink";
                                                    drawable = ResourceHelper.getDrawableId(iconName);
	                                            break;
                                                case 6:
                                                    iconName = "fav_purple";
                                                    drawable = ResourceHelper.getDrawableId(iconName);
	                                            break;
                                                case 7:
                                                    iconName = "fav_red";
                                                    drawable = ResourceHelper.getDrawableId(iconName);
                                                break;
                                                case 8:
                                                    iconName = "fav_yellow";
                                                    drawable = ResourceHelper.getDrawableId(iconName);
	                                            break;
                                                default:
                                                    drawable = ResourceHelper.getDrawableId("fav_blue");
                                                break;
    										}
    										iconButton.setImageResource(drawable);
    										iconButton.setTag(selectedFavorite.getLevel());
     								  }
                    			 } catch (ResourceHelper.ResourceNotFoundException e1) {
                    				 e1.printStackTrace();
                    			 }		
                    			 final EditText titleBox = new EditText(MainActivity.this);
                    			 final LatLong markerLatLong = new LatLong(selectedFavorite.getLatitude(), selectedFavorite.getLongitude());
         		                
         		                LinearLayout iconLabel = new LinearLayout(MainActivity.this);
         		                iconLabel.setOrientation(LinearLayout.HORIZONTAL);
                 				final EditText colorLabel = new EditText(MainActivity.this);
                 				try {
                 					colorLabel.setText(getResources().getString(ResourceHelper.getStringId("fv_color")) + "  ");
                 				} catch (ResourceHelper.ResourceNotFoundException e) {
                 					e.printStackTrace();
                 				}
                 				colorLabel.setFocusable(false);
                 				final EditText dateLabel = new EditText(MainActivity.this);
                 				try {
                 					dateLabel.setText(getResources().getString(ResourceHelper.getStringId("mp_added")) + " " + selectedFavorite.getDate());
                 				} catch (ResourceHelper.ResourceNotFoundException e) {
                 					e.printStackTrace();
                 				}
                 				dateLabel.setFocusable(false);
                 				iconLabel.addView(colorLabel);
                                iconLabel.addView(iconButton);
                 		        try {
                 					titleBox.setHint(MainActivity.this.getResources().getString(ResourceHelper.getStringId("mp_addcomment")));
                 				} catch (ResourceHelper.ResourceNotFoundException e1) {
                 					e1.printStackTrace();
                 				}
                                titleBox.setText(selectedFavorite.getTitle());         		                
         		                LinearLayout fullLayout = new LinearLayout(MainActivity.this);
         		                fullLayout.setOrientation(LinearLayout.VERTICAL);
         		                fullLayout.setPadding(10, 10, 10, 10);
         		                fullLayout.addView(iconLabel);
         		                fullLayout.addView(titleBox);
         		                fullLayout.addView(dateLabel);
         		                try {
									new AlertDialog.Builder(MainActivity.this)
									.setIcon(MainActivity.this.getResources().getIdentifier("smartmaps", "drawable", MainActivity.this.getPackageName()))
									.setTitle(MainActivity.this.getResources().getString(ResourceHelper.getStringId("mp_favorites")))
									.setView(fullLayout)
									    .setPositiveButton(
									       MainActivity.this.getResources().getString(ResourceHelper.getStringId("ok")), new DialogInterface.OnClickListener() {
   											@Override
   											public void onClick(DialogInterface dialog, int which) {
   												// OK replaces the favourite: the old marker is
   												// removed, a new entry gets the trimmed title or, if
   												// empty, the coordinates with three decimals (52.5
   												// gives "52.500"; commas from comma-decimal locales
   												// become dots), the current time and the chosen
   												// level, the stored entry is replaced and a new
   												// marker is added.
   												layerManagers.get(0).getLayers().remove(favoriteMarker);
   												Poi newFav = new Poi();
   												newFav.setCity(currentMap.kind);
   												if (titleBox.getText().toString().trim().length() > 0) {
   													newFav.setTitle(titleBox.getText().toString().trim());
   												} else {
   													DecimalFormat newFormat = new DecimalFormat("#.000");
   													String formattedLat = newFormat.format(markerLatLong.latitude);									
   													formattedLat = formattedLat.replace(",", ".");
   													String formattedLon = newFormat.format(markerLatLong.longitude);									
   													formattedLon = formattedLon.replace(",", ".");
   													newFav.setTitle(formattedLat + ", " + formattedLon);
   												}
   												newFav.setLatitude(markerLatLong.latitude);
   												newFav.setLongitude(markerLatLong.longitude);
   												SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   												Date today = new Date();
   												String stringDate = timeFormat.format(today);
   												newFav.setDate(stringDate);
   												newFav.setLevel(Integer.valueOf(iconButton.getTag().toString()));
     											favoriteStore.replaceFavorite(MainActivity.this, newFav, selectedFavorite, currentMap.kind);
   												layerManagers.get(0).getLayers().add(createFavoriteMarker(newFav.getTitle(), markerLatLong,Integer.valueOf(iconButton.getTag().toString())));
											}
   									  })
   									  .setNeutralButton(MainActivity.this.getResources().getString(ResourceHelper.getStringId("share")),
								    		new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											        String shareBody =""; 
											    	// Up to six decimals: 13.4049541 formats as
											    	// "13.404954".
											    	DecimalFormat newFormat = new DecimalFormat("#.######");
											        String formattedLat;
											        String formattedLon;
													try {
														formattedLat = newFormat.format(selectedFavorite.getLatitude());									
														formattedLat = formattedLat.replace(",", ".");
														formattedLon = newFormat.format(selectedFavorite.getLongitude());									
														formattedLon = formattedLon.replace(",", ".");
														shareBody = formattedLat + "," + formattedLon + ". " +  getResources().getString(ResourceHelper.getStringId("sendBy"))+ " " + getResources().getString(ResourceHelper.getStringId("app_name"));
													} catch (ResourceHelper.ResourceNotFoundException e) {
														e.printStackTrace();
														shareBody = "";
													} catch (Resources.NotFoundException e) {
														e.printStackTrace();
														shareBody = "";
													}
										            try {
														shareText(MainActivity.this.getResources().getString(ResourceHelper.getStringId("bookmark_share_sms")),MainActivity.this.getResources().getString(ResourceHelper.getStringId("bookmark_share_sms")) +" "+selectedFavorite.getTitle()+". "+getResources().getString(ResourceHelper.getStringId("bookmark_share_coordinates"))+shareBody);	
													} catch (ResourceHelper.ResourceNotFoundException e) {
														e.printStackTrace();
													} catch (Resources.NotFoundException e) {
														e.printStackTrace();
													}                                
											 }
									 })
									 .setNegativeButton(MainActivity.this.getResources().getString(ResourceHelper.getStringId("mp_Delete")),
									       new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Removes the first marker at the favourite's
													// coordinates from each layer manager; the break
													// stops iterating the layer list right after it
													// changed. Then the stored entry is deleted.
													for (LayerManager layerManager : layerManagers) {
														for (Layer layer : layerManager.getLayers()) {
															if (layer instanceof Marker) {
																LatLong geoPoint = ((Marker) layer).getPosition();
																if (geoPoint.latitude == selectedFavorite.getLatitude() && geoPoint.longitude == selectedFavorite.getLongitude()) {
																	layerManager.getLayers().remove(layer);
																	break;
																}
															}																	
														}													    
													}
													favoriteStore.removeFavorite(MainActivity.this, selectedFavorite, currentMap.kind);		
												}
									  	})
									    .show();
									// Returning false after showing the dialog lets the tap go on
									// to the tile layer, whose handleMapTap acts only while
									// measuring.
									return false;
								} catch (ResourceHelper.ResourceNotFoundException e) {
									e.printStackTrace();
									return false;
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
									return false;
								}		
                      			}
                            }
                      	  return false;
						}
					}
			        return false;
                   }
		};
	}
	
	/**
	 * Needs lastLocation; both callers wrap it in a catch-all. Builds a text of latitude and
	 * longitude with up to six decimals plus an OpenStreetMap link with a marker at those
	 * coordinates and zoom 18, followed by the sender line.
	 */
	private String buildLocationMessage(){
		String shareBody = "";
		String descriptionText = null;
		String lon_name = null;
		String shareText = null;
		String string_sendby = null; 
		String string_appname = null;
		
		try {
			shareText = getResources().getString(ResourceHelper.getStringId("GetLocation1"));
			string_sendby = getResources().getString(ResourceHelper.getStringId("sendBy"));
			string_appname = getResources().getString(ResourceHelper.getStringId("app_name"));
			descriptionText = getResources().getString(ResourceHelper.getStringId("gpsinfo_Latitude"));
			lon_name = getResources().getString(ResourceHelper.getStringId("gpsinfo_Longitude"));
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
		
		DecimalFormat newFormat = new DecimalFormat("#.######");
        String formattedLat = newFormat.format(lastLocation.getLatitude());									
		formattedLat = formattedLat.replace(",", ".");
		String formattedLon = newFormat.format(lastLocation.getLongitude());									
		formattedLon = formattedLon.replace(",", ".");

		shareBody =  shareText+" \n\n"  + 
					 descriptionText +" " + formattedLat + "\n\n " + 
					 lon_name + " " + formattedLon + "\n\n http://www.openstreetmap.org/?mlat=" 
					 + formattedLat +"&mlon="+ formattedLon+"#map=18/"+formattedLat+"/"+formattedLon+ "\n\n " + string_sendby + " "+ string_appname;	
		
		return shareBody;	
	}

	/**
	 * Lists two choices: share the current location as text, or go to the map through
	 * restoreMapPosition. A click compares the chosen item with each string resource by reference.
	 */
	private void showOutsideLocationDialog(final MapFileInfo info) throws ResourceHelper.ResourceNotFoundException {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String[] choices = {getResources().getString(ResourceHelper.getStringId("outsideLocation3")), getResources().getString(ResourceHelper.getStringId("outsideLocation4"))};
		builder.setTitle(getResources().getString(ResourceHelper.getStringId("outsideLocation1")));
		builder.setItems(choices, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			try {
			    if (choices[which] == getResources().getString(ResourceHelper.getStringId("outsideLocation2"))) {
				try {
				    Intent intent = new Intent(Intent.ACTION_VIEW);
				    intent.setData(Uri.parse("market://details?id=org.prirerel.smartmapsoffline"));
				    startActivity(intent);
				}catch (Exception e) {
				    Intent intent = new Intent(Intent.ACTION_VIEW);
				    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.prirerel.smartmapsoffline"));
				    startActivity(intent);
				}
			    }						
			    if (choices[which] == getResources().getString(ResourceHelper.getStringId("outsideLocation3"))) {
				try {
				    shareText(getResources().getString(ResourceHelper.getStringId("SendSimpleEmail")),buildLocationMessage());
				} catch (ResourceHelper.ResourceNotFoundException e) {
				    e.printStackTrace();
				} catch (Exception e) {
				}								
			     }		
			     if (choices[which] == getResources().getString(ResourceHelper.getStringId("outsideLocation4"))) {
				 restoreMapPosition(info);
			     }
			 } catch (ResourceHelper.ResourceNotFoundException e) {
			     e.printStackTrace();
			 }
		    }
		});
		builder.show();
	}

    /**
     * Runs after loadMap has cleared the layers and only if a route was drawn. Start and end
     * markers are rebuilt at their old positions so they get fresh bitmaps, old turn markers are
     * removed and new ones built from routeWrapper.
     */
    private void refreshRouteLayers() {
		if (routePolyline != null) {
			  mapView.getLayerManager().getLayers().add(routePolyline);		
			  mapView.getLayerManager().getLayers().add(routeArrowPolyline);
			  if (routeStartIconId != 0 && routeStartMarker != null) {
				    layerManagers.get(0).getLayers().remove(routeStartMarker);
				    this.routeStartMarker = createIconMarker(routeStartMarker.getLatLong(), routeStartIconId);	
					if (routeStartMarker != null) {
						  layerManagers.get(0).getLayers().add(routeStartMarker);				  
					}
			  }
			  if (routeEndIconId != 0 && routeEndMarker != null) {
				    layerManagers.get(0).getLayers().remove(routeEndMarker);
				    this.routeEndMarker = createIconMarker(routeEndMarker.getLatLong(), routeEndIconId);	
					if (routeEndMarker != null) {
						  layerManagers.get(0).getLayers().add(routeEndMarker);				  
					}
			  }	
			   if (routeTurnMarkers != null) {
				   for (int i = 0; i < routeTurnMarkers.size(); i++) {
					 this.layerManagers.get(0).getLayers().remove(routeTurnMarkers.get(i));
				   }
			   }
			   if (routeWrapper != null) {
				  routeTurnMarkers =  createTurnMarkers(routeWrapper);
				  if (routeTurnMarkers.size() > 0) {
					  for (int i = 0; i < routeTurnMarkers.size(); i++) {
						  layerManagers.get(0).getLayers().add(routeTurnMarkers.get(i));
					  }			          
				  }		
			   }
		}
	}
      
	 /**
	  * Bottom edge of the icon sits on the point, as with the favourite pins.
	  */
	 private Marker createIconMarker(LatLong geoPoint, int drawable) {
		Bitmap iconBitmap = AndroidGraphicFactory.convertToBitmap(this.getResources().getDrawable(drawable));
        return new Marker(geoPoint, iconBitmap, 0, -iconBitmap.getHeight() / 2);
	 }

	 /**
	  * Searches a box of about 4 km around the map centre. Latitude half-size: asin(4000 /
	  * 6378000) * 180 / PI, about 0.036 degrees. At latitude 60 the cosine is 0.5, so the
	  * longitude half-size doubles to about 0.072 degrees. Results are sorted nearest first; none
	  * found shows nothing.
	  */
	 final void loadPoisNearCenter(int type) {
		    double mLat = mapViewPositions.get(0).getCenter().latitude;
		    double mLon = mapViewPositions.get(0).getCenter().longitude;
			int distRadius = 4000; // in meters
			double cosLatitude = Math.cos(mLat * Math.PI / 180);
			double earthR = 6378000; // earth radius in meters
			double latSize = Math.asin(distRadius / earthR) * 180; // half-size of the search box in latitude, degrees times PI
			double lonSize = Math.asin(distRadius / (cosLatitude * earthR)) * 180; // half-size of the search box in longitude, degrees times PI

		    ArrayList<SearchResult> result = MapDataSource.loadPoisByType(getMapDirectory(), mLat, mLon, currentMap.kind, getResources().getConfiguration().locale.getLanguage(),type, mLat + latSize / Math.PI, mLat - latSize / Math.PI, mLon + lonSize / Math.PI, mLon - lonSize / Math.PI);
		    if (result.size() == 0) {
                return;
            }
		    
	        Collections.sort(result, new Comparator<SearchResult>() {
	            @Override
	            public int compare(SearchResult search0, SearchResult search1) {
	                return Double.compare(search0.distance, search1.distance);
	            }
	        });

		    showSearchResults(result);
		}
	 
	/**
	 * Turns each routing instruction into a marker at the GPX entry whose index starts the
	 * instruction's interval. All markers share one "cursor" bitmap, and null is returned when
	 * that bitmap cannot be made. The instruction maps go through JSON objects so sign, text and
	 * interval can be read as strings.
	 */
	private ArrayList<Marker> createTurnMarkers(PathWrapper pathWrapper) {
		  ArrayList<Marker> turnMarkersList = new ArrayList<Marker>();
		  InstructionList list = pathWrapper.getInstructions();
		  List<Map<String, Object>> maps = list.createJson();
		  List<GPXEntry> gpxEntryList = list.createGPXList();
		  int iconId;
		  try {
			  iconId = ResourceHelper.getDrawableId("cursor");
		  } catch (ResourceHelper.ResourceNotFoundException e1) {
			  e1.printStackTrace();
			  // With -1 the cursor drawable lookup in the next lines fails.
			  iconId=-1;
		  }
		  
		  TextView view = new TextView(this);
		  OverlayBubble.setBackground(view, getResources().getDrawable(iconId));
		  markerBitmap = OverlayBubble.createBitmap(this, view);
		  if (markerBitmap == null) {
			  return null;
		  }
		  markerBitmap.incrementRefCount();
		    JSONArray jsonElements = new JSONArray();
			for (Map<String, Object> map : maps) {
			    JSONObject jsonObject =  new JSONObject();
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					final String key = entry.getKey();
					final Object value = entry.getValue();
					try {
						jsonObject.put(key, value);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				jsonElements.put(jsonObject);
			}
			for (int i=0; i<jsonElements.length(); i++) {			        	
				JSONObject jsonRoot;
				try {
					jsonRoot = jsonElements.getJSONObject(i);
					final String sign = jsonRoot.get("sign").toString();
					final String text = jsonRoot.get("text").toString();
					final String time = jsonRoot.get("time").toString();
					final String distance = jsonRoot.get("distance").toString();
			        final String interval = jsonRoot.get("interval").toString();
					// "[12, 20]" becomes "12,20" and then the bounds 12 and 20; a part that
					// doesn't parse stays 0.
					final String[] intervalParts = interval.replaceAll("\\[","").replaceAll("\\]","").replaceAll(" ", "").split(",");
					final int[] intervalBounds = new int[intervalParts.length];
					  for (int j = 0; j < intervalParts.length; j++) {
						    try {
						        intervalBounds[j] = Integer.parseInt(intervalParts[j]);
						    }
						    catch (NumberFormatException nfe) {}
					  }	
					  final int start = intervalBounds[0];
					  final int finish = intervalBounds[1];
					  final GPXEntry gpxPoint = gpxEntryList.get(start);
					  turnMarkersList.add(new Marker(new LatLong(gpxPoint.lat, gpxPoint.lon), markerBitmap, 0, 0) {
				            @Override
				            public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point viewPosition, org.mapsforge.core.model.Point tapPoint) {
				        		// A tap on the marker replaces any open bubble with one showing
				        		// the turn icon for the instruction sign and its text, animates
				        		// the map to the tap point and returns true so no other layer gets
				        		// the tap.
				        		if (this.contains(viewPosition, tapPoint)) {	
				        			if (MainActivity.this.tappedTurnMarker != null) {
				        				layerManagers.get(0).getLayers().remove(MainActivity.this.tappedTurnMarker);
				        			} 
				        			LinearLayout layout = new LinearLayout(MainActivity.this);
				        			layout.setOrientation(LinearLayout.HORIZONTAL);
				        			try {
				        				ImageView marker = new ImageView(MainActivity.this);
				        				int iconId = -1;
				        				// Signs -3..3 run from sharp left through straight to
				        				// sharp right, 4 is the finish, 5 a via point, 6 a
				        				// roundabout; any other sign gets the neutral icon.
				        				switch (Integer.parseInt(sign)) {
					        				case -3:
					        					 iconId = ResourceHelper.getDrawableId("routing_turn_sharp_left");	
					        				     break;
					        				case -2:
					        					 iconId = ResourceHelper.getDrawableId("routing_turn_left");	
					        					 break;
					        				case -1:
					        					 iconId = ResourceHelper.getDrawableId("routing_turn_slight_left");	
					        					 break;	
			    	  					    	 case 0:
	    	  					    			     iconId = ResourceHelper.getDrawableId("routing_turn_straight");	
	    	  					    			     break;
	    	  					    	     case 1:
						    	  					 iconId = ResourceHelper.getDrawableId("routing_turn_slight_right");	
	    	  					    			     break;
						    	  			 case 2:
						    	  					 iconId = ResourceHelper.getDrawableId("routing_turn_right");				  					
						    	  			         break;
						    	  	         case 3:
						    	  			         iconId = ResourceHelper.getDrawableId("routing_turn_sharp_right");				  						    	  					
						    	  	                 break;
						    	  			 case 4:
						    	  					 iconId = ResourceHelper.getDrawableId("routing_finish");			  						
			        						     break;
						    	  		     case 5:
		        					             iconId = ResourceHelper.getDrawableId("routing_via");						    	  										  
		        					         	 break;
						    	  	         case 6:
						    	  					 iconId = ResourceHelper.getDrawableId("routing_roundabout");						    	  						  
						    	  			     break;
											 default:
												 iconId = ResourceHelper.getDrawableId("routing_turn_none");	
				        					     break;
				        				}
				        				marker.setImageResource(iconId);
									    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
									    layout.addView(marker, imageParams);				        			                      
				        			} catch (ResourceHelper.ResourceNotFoundException e) {
										e.printStackTrace();
									}	
				        			TextView markerText = new STextView(MainActivity.this);
				        			markerText.setTypeface(null, Typeface.BOLD);
				        			markerText.setMaxEms(14);
				        			markerText.setTextSize(16);
				        			markerText.setTextColor(Color.BLACK);
				        			markerText.setText(text);
					                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					                layout.addView(markerText, textParams );
				        			try {
				        				OverlayBubble.setBackground(layout, getResources().getDrawable(ResourceHelper.getDrawableId("balloon_overlay_unfocused")));
				        		    } catch (ResourceHelper.ResourceNotFoundException e) {
				        				e.printStackTrace();
				        			}				  	
				        			markerBitmap = OverlayBubble.createBitmap(MainActivity.this, layout);	
				  	        	    if (markerBitmap != null) {
				  	        	    	markerBitmap.incrementRefCount();
				  	        	    }	

			  		        	    MainActivity.this.tappedTurnMarker = new Marker(geoPoint, markerBitmap, 0, -markerBitmap.getHeight()/2) {
			  		        	    	// tapping the bubble removes it
			  		        	    	@Override
			  		        	    	public boolean onTap(LatLong location, org.mapsforge.core.model.Point viewPosition, org.mapsforge.core.model.Point tapPoint) {
			  		        	    		if (contains(viewPosition, tapPoint)) {
			  		        	    			layerManagers.get(0).getLayers().remove(this);
			  		        	    		}
			  		        	    		return false;
			  		        	    	}
  		  		        		};

				  		        	mapViewPositions.get(0).animateTo(geoPoint);
				  		        	MainActivity.this.layerManagers.get(0).getLayers().add(MainActivity.this.tappedTurnMarker);
				        			return true;				        			
				        		}
							  // Taps outside the marker go to the default Marker handling.
							  return super.onTap(geoPoint, viewPosition, tapPoint);
				            }
				         });													
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	 return turnMarkersList;
	}
	
	/**
	 * Opens a dialog with a filter box over a copy of the results. searchResults always holds the
	 * rows shown, and item clicks index into it, so the list and its adapter are rebuilt together
	 * on every edit.
	 */
	private void showSearchResults(final ArrayList<SearchResult> result) {
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
			try {
				final EditText searchBox = new EditText(this);
				int customStyleId = 0;
				try {
					customStyleId = ResourceHelper.getAttrId("customListViewStyle");
				} catch (ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
				final ListView searchList = new ListView(this, null, customStyleId);
				try {
					searchBox.setHint(getResources().getString(ResourceHelper.getStringId("SearchPOI")));
				    searchBox.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableId("discoverseed_larg1"), 0, 0, 0);
				} catch (ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
				if (searchResults != null) {
					searchResults.clear();
					searchResults.trimToSize();
					searchResults = null;
				}
				 searchResults = new ArrayList<SearchResult>();
				for(int j=0; j < result.size(); j++){
					searchResults.add(result.get(j));
			 }
				
			 LinearLayout fullLayout = new LinearLayout(this);
       		 fullLayout.setOrientation(LinearLayout.VERTICAL);
       		 fullLayout.addView(searchBox);
       		 fullLayout.addView(searchList);
       		 builder.setView(fullLayout);		  
			 final PoiAdapter adapter = new PoiAdapter(this,searchResults);  
		     searchList.setAdapter(adapter);     
	         searchList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
	                     @Override
	                     public void onItemClick(android.widget.AdapterView<?> parent, View v, int position, long id) {
		        			 searchDialog.dismiss();
				        	 SearchResult poi = searchResults.get(position);
		        			 // A picked POI is shown at zoom 19 with a name bubble; tapping the
		        			 // bubble offers to save it as a favourite with the name prefilled.
		        			 final MapPosition mapPosition = new MapPosition(new LatLong(poi.latitude, poi.longitude), (byte) 19);
		        	         mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
		
		        			 final TextView view = new TextView(MainActivity.this);
		        		        try {
									OverlayBubble.setBackground(view, getResources().getDrawable(ResourceHelper.getDrawableId("balloon_overlay_unfocused")));
								} catch (ResourceHelper.ResourceNotFoundException e1) {
									e1.printStackTrace();
								}
		        		        view.setGravity(Gravity.CENTER);
		        		        view.setMaxEms(20);
		        		   		view.setTextSize(15);
		        		   		view.setTextColor(Color.BLACK);
		        		   		view.setText(poi.name);
		        		   	    final String poiText = poi.name;
		
		        		   	    markerBitmap = OverlayBubble.createBitmap(MainActivity.this, view);	
		        	       	    // The bubble bitmap is shared through markerBitmap; the extra
		        	       	    // reference keeps it alive while the marker uses it.
		        	       	    markerBitmap.incrementRefCount();
		        	       	    poiMarker = new Marker(mapPosition.latLong, markerBitmap, 0, -markerBitmap.getHeight()/2) {	
			                      @Override
			                      public boolean onLongPress(LatLong geoPoint, org.mapsforge.core.model.Point viewPosition, org.mapsforge.core.model.Point tapPoint) {
			                  	    if (contains(viewPosition, tapPoint)) {			                  	    	
			                    	    return true;			                  	    	
			                  	    }
			                    	return false;	
			                   }
			                   @Override
			                   public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point viewPosition, org.mapsforge.core.model.Point tapPoint) {
			                	   if (contains(viewPosition, tapPoint)) {
				                 	    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);			                		      
					                	  final LatLong markerLatLong = mapPosition.latLong;
				           		          final EditText titleBox = new EditText(MainActivity.this);
				           		          LinearLayout iconLabel = new LinearLayout(MainActivity.this);
				           		          iconLabel.setOrientation(LinearLayout.HORIZONTAL);
					      				  final ImageView iconButton = createFavoriteIcon();
						      		      final EditText colorLabel = new EditText(MainActivity.this);
						      		      try {
						      		    	colorLabel.setText(getResources().getString(ResourceHelper.getStringId("fv_color"))+ "  ");
						      		      } catch (ResourceHelper.ResourceNotFoundException | Resources.NotFoundException e) {
						      		        e.printStackTrace();
						      		      }
						      		      colorLabel.setFocusable(false);
				      		              iconLabel.addView(colorLabel);
				                          iconLabel.addView(iconButton);
				           		          try {
					           		    	titleBox.setHint(MainActivity.this.getResources().getString(ResourceHelper.getStringId("mp_addcomment")));
					           		      } catch (ResourceHelper.ResourceNotFoundException | Resources.NotFoundException e1) {
					           		        e1.printStackTrace();
					           		      }
				      		              titleBox.setText(poiText);         		                
				      		              LinearLayout fullLayout= new LinearLayout(MainActivity.this);
				      		              fullLayout.setOrientation(LinearLayout.VERTICAL);
				      		              fullLayout.addView(iconLabel);
				      		              fullLayout.addView(titleBox);
				      		              builder.setView(fullLayout);
				           		          builder.setIcon(MainActivity.this.getResources().getIdentifier("smartmaps",
				              		            "drawable", MainActivity.this.getPackageName()));
				      					  try {
						           		    	builder.setTitle(MainActivity.this.getResources().getString(ResourceHelper.getStringId("mp_favorites")));
							      				builder.setMessage(MainActivity.this.getResources().getString(ResourceHelper.getStringId("mp_addfavoritestext")));
							      				builder.setPositiveButton(
							      						MainActivity.this.getResources().getString(ResourceHelper.getStringId("mp_addfavorites")), new DialogInterface.OnClickListener() {
	
													@Override
													public void onClick(DialogInterface dialog, int which) {
														Poi newFav = new Poi();
														newFav.setCity(currentMap.kind);
														if (titleBox.getText().toString().trim().length() > 0) {
															newFav.setTitle(titleBox.getText().toString().trim());
														} else {
															DecimalFormat newFormat = new DecimalFormat("#.000");
															String formattedLat = newFormat.format(markerLatLong.latitude);									
															formattedLat = formattedLat.replace(",", ".");
															String formattedLon = newFormat.format(markerLatLong.longitude);									
															formattedLon = formattedLon.replace(",", ".");
															newFav.setTitle(formattedLat + ", " + formattedLon);
														} 
														newFav.setLatitude(markerLatLong.latitude);
														newFav.setLongitude(markerLatLong.longitude);
														SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
														Date today = new Date();
		           		                                String stringDate = timeFormat.format(today);
														newFav.setDate(stringDate);
														newFav.setLevel(Integer.valueOf(iconButton.getTag().toString()));
														favoriteStore.addFavorite(MainActivity.this, newFav, currentMap.kind);											
														layerManagers.get(0).getLayers().add(createFavoriteMarker(newFav.getTitle(), markerLatLong, Integer.valueOf(iconButton.getTag().toString())));
														// Saving replaces the search bubble with a favourite
														// pin at the same point.
														layerManagers.get(0).getLayers().remove(poiMarker);
												}
										     });
						      				 } catch (ResourceHelper.ResourceNotFoundException | Resources.NotFoundException e) {
						      					 e.printStackTrace();
						      				 }
					      				 try {
						           		    	builder.setNegativeButton(MainActivity.this.getResources().getString(ResourceHelper.getStringId("cancel")), 
						   					      new DialogInterface.OnClickListener() {
						   				    	 @Override
						    					 public void onClick(DialogInterface dialog, int which) {
						    						layerManagers.get(0).getLayers().remove(poiMarker);
						    					}
						    				});
						      				 } catch (ResourceHelper.ResourceNotFoundException | Resources.NotFoundException e) {
						      					 e.printStackTrace();
						      				 }
					      				 builder.show();		        			   
				            }
							return false;
	                   }
		           };
		           layerManagers.get(0).getLayers().add(poiMarker);
			}
		});

		 searchBox.addTextChangedListener(new TextWatcher(){
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
	                searchBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	                searchLength = searchBox.getText().length();
	                searchResults.clear();
	                String firstLetter = "";
	                String query = "";
	                if (searchBox.getText().toString().length()>=2) {
		                firstLetter = searchBox.getText().toString().trim().substring(0, 1).toUpperCase();
		                String remainingLetters = searchBox.getText().toString().trim().substring(1).toLowerCase();
					    query = firstLetter + remainingLetters;
	                }
	
				   for(int j=0; j < result.size(); j++){
						 if (searchLength <= result.get(j).name.length()){
						    if (searchBox.getText().toString().length()>=2) {
						    if(result.get(j).name.contains(query)){
							    searchResults.add(result.get(j)); 
						    }
						   }else{
							    if(result.get(j).name.contains(searchBox.getText().toString().trim())){
								    searchResults.add(result.get(j)); 
							   }
						   }
						}
				  }
	
				  final PoiAdapter adapter = new PoiAdapter(MainActivity.this, searchResults);  
					searchList.setAdapter(adapter);
				}
	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	            }
	            @Override
	            public void afterTextChanged(Editable s) {
	            }
		 });
		 String cancelBtn = null;
		 try {
			cancelBtn = getResources().getString(ResourceHelper.getStringId("cancel"));
		 } catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
		 }
		 builder.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
		    @Override
		    	public void onClick(DialogInterface dialog, int which) {
		    		dialog.dismiss();				
		      }
		 });
		} catch (Exception e) {
		}
			
		   // Shown outside the try, so the dialog opens even if building its content failed
		   // partway; the item listener dismisses it through searchDialog.
		   searchDialog = builder.show();		
	  }
	  
	/**
	 * Unlike createIconMarker, the icon is centred on the point; used for the wait marker.
	 */
	private Marker createPlainMarker(LatLong geoPoint, int drawable) {
		Bitmap iconBitmap = AndroidGraphicFactory.convertToBitmap(this.getResources().getDrawable(drawable));
		return new Marker(geoPoint, iconBitmap, 0, 0);
	}
    
    /**
     * Solid route line, 8 dp wide and mostly opaque (alpha 210 of 255). Points are copied in order
     * from getPoints(), and an empty list gives a line with no points.
     */
    private Polyline createRoutePolyline(PathWrapper route) {
		Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
	    paint.setStyle(Style.STROKE);
		// Colour 113/105/252 at alpha 210; with density 2 the stroke is 16 px wide.
		paint.setColor(Color.argb(210,113, 105, 252));
	    paint.setStrokeWidth(screenDensity * 8);
	    final Polyline polyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
	    final List<LatLong> geoWayPoints = polyline.getLatLongs();
 	    final  PointList pointList = route.getPoints();
	     for (int i = 0; i < route.getPoints().size(); i++) {
	         final double lat = pointList.getLatitude(i);
	         final double lon = pointList.getLongitude(i);
		     final  LatLong geoPoint = new LatLong(lat, lon);
	         geoWayPoints.add(geoPoint);
	      }		    
		return polyline;
	}

    
	/**
	 * Order of choice: the position saved in onPause; else, when the top-city lookup returns
	 * exactly one city, that city at zoom 17; else the centre of the map file's bounding box at
	 * zoom 17. Any exception leaves the position unchanged.
	 */
	private void restoreMapPosition(final MapFileInfo info) {
	  try {  
		  if (this.savedMapPosition != null) {	
			  mapView.getModel().mapViewPosition.setMapPosition(this.savedMapPosition);   	    	  
		  } else {
		      ArrayList<SearchResult> result = MapDataSource.findTopCities(getMapDirectory(), currentMap.kind, mapLanguage);
		      if (result.size() == 1) {
				  mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(new LatLong(result.get(0).latitude, result.get(0).longitude), (byte) 17));
		      }else{
		      mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(info.boundingBox.getCenterPoint(), (byte) 17));
		    }
		  }
	    }catch (Exception e){}
	 }
    
    /**
     * Draws the same points as the solid line but stamps an arrow every 32 dp, turned along each
     * segment. With density 2 the arrows are 16 by 12 px and 64 px apart, starting at phase 0.
     */
    private Polyline createDashedPolyline(PathWrapper route) {
	    Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
	    paint.setColor(Color.BLACK);
	    paint.setStyle(Style.STROKE);
	    android.graphics.Paint p = AndroidGraphicFactory.getPaint(paint);
	    float phase = 0.0f * screenDensity;
	    p.setPathEffect(new PathDashPathEffect(createArrowPath(8 * screenDensity, 6 * screenDensity), 32 * screenDensity, phase, PathDashPathEffect.Style.ROTATE));
	    Polyline polyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
	    final List<LatLong> geoWayPoints = polyline.getLatLongs();
  	    final  PointList pointList = route.getPoints();
	     for (int i = 0; i < route.getPoints().size(); i++) {
	         final double lat = pointList.getLatitude(i);
	         final double lon = pointList.getLongitude(i);
		     final  LatLong geoPoint = new LatLong(lat, lon);
	         geoWayPoints.add(geoPoint);
	      }		    
	    return polyline;
	}

	private void setupUi() {
	}

    /**
     * Adds the banner at the top of the main layout only when online, requests an ad unless
     * requests are suppressed, and pads the corner buttons. The slide-below test here has no
     * orientation term: the buttons move down when the banner is as wide as the screen or the side
     * gap is wider than the left button. Any exception is swallowed.
     */
    private void setupAdBanner() {	
		if (drawerLayout == null) {
			try {
				drawerLayout = (DrawerLayout) findViewById(ResourceHelper.getId("drawer_layout"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
        }
		if (mainLayout == null) {
			try {
				mainLayout =(RelativeLayout) findViewById(ResourceHelper.getId("mainLayout"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
        }
		AdSize adSize;

		try {
			adSize = AdSize.SMART_BANNER;
			Display display = getWindowManager().getDefaultDisplay();
			Point outSize = new Point();

			display.getSize(outSize);
			int displayWidth = outSize.x;
			int displayHeight = outSize.y;
			int orientation = this.getResources().getConfiguration().orientation;
			   
			// An undefined orientation is derived from the display size: 1080 by 1920 counts as
			// portrait, equal sides as square.
			if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			    if (displayWidth == displayHeight) {
				orientation = Configuration.ORIENTATION_SQUARE;
			} else {
				orientation =  displayWidth < displayHeight
					? Configuration.ORIENTATION_PORTRAIT :
					Configuration.ORIENTATION_LANDSCAPE;
				}
			}
			// Stored for adjustControlPadding, which only runs on later configuration changes.
			this.isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;			
			int adWidth = adSize.getWidthInPixels(this);
			int height = adSize.getHeightInPixels(this);
			ImageButton left_button = null;
			ImageButton right_button = null;
			try {
					   left_button = (ImageButton) findViewById(ResourceHelper.getId("imageWarning"));
					   right_button = (ImageButton) findViewById(ResourceHelper.getId("imageSearch"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
					   e.printStackTrace();
		    }  			
			RelativeLayout.LayoutParams leftControllerRight_lp = (RelativeLayout.LayoutParams) left_button .getLayoutParams();
			RelativeLayout.LayoutParams rightcontrollerLeft_lp = (RelativeLayout.LayoutParams) right_button.getLayoutParams();
			Boolean slideBelow = false; 
			   
			if ((displayWidth != 0 && adWidth != 0) && 
				  ((displayWidth == adWidth) ||  
				  (((displayWidth != 0 && adWidth != 0) && displayWidth > adWidth) && ((displayWidth - adWidth) / 2 > left_button.getWidth())))
			){
				slideBelow = true;
			}		  
			int defPadding_px = (int) ViewUtils.dpToPx(10, this);
			int topPadding = defPadding_px + height;		
			boolean networkEnabled = NetworkUtils.isOnline(this);
			if (networkEnabled){
				if (this.adView == null) {
					this.adView = new AdView(this);
				}
				adView.setAdUnitId(getBannerAdUnitId());
				adView.setAdSize(adSize);
				adView.setTag("banner1");
				adView.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				adViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				adViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				adViewLayoutParams.addRule(RelativeLayout.BELOW, adView.getId());
				adView.setLayoutParams(adViewLayoutParams);
				// Keeps the banner and any children from taking focus.
				for (int i = 0; i < adView.getChildCount(); i++) {
				    View view = adView.getChildAt(i);
				     view.setFocusable(false);
				}
				adView.setFocusable(false);				
				adView.setAdListener(new AdListener() {
	
					@Override
					public void onAdClosed() {
						Log.d("BannerAdListener", "onAdClosed");
					}								
					@Override
					public void onAdLoaded() {
						Log.d("BannerAdListener", "onAdLoaded");
					}					
					@Override
					public void onAdOpened() {
						Log.d("BannerAdListener", "onAdOpened");
					}
				});
				mainLayout.addView(adView);	
				if (!TownMapApplication.isAdRequestSuppressed()) {
		            AdRequest adRequest = new AdRequest.Builder().build();
		            adView.loadAd(adRequest);
				}
				
				if (slideBelow){
					left_button.setPadding(defPadding_px, topPadding, 0, 0);
					left_button.setLayoutParams(leftControllerRight_lp);
					right_button.setPadding(0, topPadding, defPadding_px, 0);
				}else{
					left_button.setPadding(defPadding_px, defPadding_px, 0, 0);
					left_button.setLayoutParams(leftControllerRight_lp);
					right_button.setPadding(0, defPadding_px, defPadding_px, 0);
			   }				  
			}else{
				left_button.setPadding(defPadding_px, defPadding_px, 0, 0);
				left_button.setLayoutParams(leftControllerRight_lp);
			    right_button.setPadding(0, defPadding_px, defPadding_px, 0);
	  		}
			right_button.setLayoutParams(rightcontrollerLeft_lp); 		   
	    }catch (Exception e){}
	}	
    
    /**
     * Long presses go to handleLongPress; taps go to handleMapTap and are always reported handled.
     * The layer draws the given theme over the combined data store.
     */
    final TileRendererLayer createTileRendererLayer(TileCache tileCache,MapViewPosition mapViewPosition, MultiMapDataStore mapDataStore,XmlRenderTheme internalRenderTheme, boolean isTransparent,
				    boolean renderLabels) {
	    TileRendererLayer tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore, mapViewPosition, isTransparent, renderLabels,false, AndroidGraphicFactory.INSTANCE) {
	        @Override public boolean onLongPress(LatLong geoPoint, org.mapsforge.core.model.Point viewPosition, org.mapsforge.core.model.Point tapPoint) {
                return MainActivity.this.handleLongPress(geoPoint,viewPosition,tapPoint);
	        }			
			@Override public boolean onTap(LatLong geoPoint, org.mapsforge.core.model.Point viewPosition, org.mapsforge.core.model.Point tapPoint) {
				 MainActivity.this.handleMapTap(geoPoint);
			     return true;
	   	   }
		};
	   tileRendererLayer.setXmlRenderTheme(internalRenderTheme);
	   return tileRendererLayer;
	}

    private void setupOptional() {
	}

  /**
   * Called from onPostExecute on the UI thread once graphHopper is set.
   */
  private  void setRoutingReady() {
	    this.routingReady = true;
  }

  /**
   * Registered in onResume both as GPS status listener and as GPS location listener; its callbacks
   * fill the figures of the GPS info dialog and refresh it.
   */
  protected class GpsListener implements GpsStatus.Listener,LocationListener {
	  private long lastFixTime = 0;
	  private List<Float> accuracySamples = new LinkedList<Float>();

	  // keeps a running average over the last 10 accuracy readings
	  private void addAccuracySample(float sample) {
		 accuracySamples.add(sample);
		if (accuracySamples.size() > 10) {
		  accuracySamples.remove(0);
		}
		float avg = 0;
		for (Float accuracy : accuracySamples) {
			avg += accuracy;
		}
		// Example: samples 5 and 15 give 10; the eleventh sample pushes out the oldest.
		avg /= accuracySamples.size();
		gpsAccuracy = avg;
	  }
	  
	  @Override
	    public void onGpsStatusChanged(int event) {
	         // gpsStatusManager is null after onPause, so late events are ignored.
	         if (gpsStatusManager != null) {
			    GpsStatus gpsStatus = gpsStatusManager.getGpsStatus(null);
			    switch (event) {
			       case GpsStatus.GPS_EVENT_FIRST_FIX:
				   gpsFixed = true;
				   // gpsHasFix becomes true after the first position. On satellite updates it
				   // stays true while the last location is less than 10 s old. The
				   // gpsinfo_Status_Fix text shows only while it is false and at most 3 satellites
				   // are used.
				   gpsHasFix = true;
				   break;
			       case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				   gpsFixed = true;
				   // lastFixTime comes from the fix's getTime; a fix taken 12 s ago gives false.
				   gpsHasFix = System.currentTimeMillis() - lastFixTime < 10000;
				   break;
			       case GpsStatus.GPS_EVENT_STARTED:
				   gpsFixed = true;
				   gpsHasFix = false;
				   break;
				       case GpsStatus.GPS_EVENT_STOPPED:
				   gpsFixed = false;
				   gpsHasFix = false;
			       break;
			    // Other events leave the counts and the dialog unchanged.
			    default:
			    return;
			  }
			// Counts every satellite the status lists and those marked as used in the fix.
			int total = 0;
			int used = 0;
			Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
			Iterator<GpsSatellite> satI = satellites.iterator();
			while (satI.hasNext()) {
			   GpsSatellite sat = satI.next();
			   total++;
			   if (sat.usedInFix()) {
				 used++;
			   }
			}
			   satsTotal = total;
			   satsUsed = used;
			   updateGpsInfoText();
	    	  }
	    }

	    @Override
	    public void onLocationChanged(Location location) {
			 // Each GPS fix updates the dialog position, adds a sample when accuracy is present,
			 // and replaces the speed.
			 lastFixTime = location.getTime();
			 currentLatitude = location.getLatitude();
			 currentLongitude = location.getLongitude();
			 if (location.hasAccuracy()) {
				 addAccuracySample(location.getAccuracy());
			 }
			 speedKmh =0;
			 if (location.hasSpeed()) {
				// getSpeed is in m/s; 10 m/s gives 36 km/h, and 2.9 m/s gives 10.44, cut to 10 by
				// the int cast.
				speedKmh =(int)(location.getSpeed() * 3600 / 1000);
			 }else{
				speedKmh =0;
			 }
			 updateGpsInfoText();
	    }

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}
	
	/**
	 * Checks run in order: GPS not started or stopped, then no recent fix with at most 3
	 * satellites used, then the averaged accuracy: up to 10 m good, up to 30 m fair, up to 100 m
	 * bad, above that unusable. Example: accuracy 25 m with a current fix reads fair. A failed
	 * lookup returns null for any string not read yet.
	 */
	private String getGpsStatusText() {
		String disabled = null;
		String good = null;
		String fix = null;
		String fair = null;
		String bad = null;
		String unusable = null;
		try {
			 disabled = getResources().getString(ResourceHelper.getStringId("gpsinfo_Status_Disabled"));
			 fix = getResources().getString(ResourceHelper.getStringId("gpsinfo_Status_Fix"));
			 good = getResources().getString(ResourceHelper.getStringId("gpsinfo_Status_Good"));
			 fair = getResources().getString(ResourceHelper.getStringId("gpsinfo_Status_Fair"));
			 bad = getResources().getString(ResourceHelper.getStringId("gpsinfo_Status_Bad"));
			 unusable = getResources().getString(ResourceHelper.getStringId("gpsinfo_Status_Unusable"));
		} catch (ResourceHelper.ResourceNotFoundException e) {
			  e.printStackTrace();
		}

		if (!gpsFixed) {
			   return disabled;
		} else if (!gpsHasFix && satsUsed <= 3) {
			   return fix;
		} else if (gpsAccuracy <= 10) {
			   return good;
		} else if (gpsAccuracy <= 30) {
			return fair;
		} else if (gpsAccuracy <= 100) {
			   return bad;
		} else {
			   return unusable;
		 }
	}

	
    /**
     * Example: network on, last accuracy 50 m gives true; 51 m or no location gives false.
     */
    private boolean isLocationAccurate() {
		if (((gpsEnabled || networkEnabled) && lastLocation != null && lastLocation.getAccuracy() <= 50)) {
          return true;
		}
	    return false;
	}
    
    /**
     * True when any non-null purchase has getPurchaseState() equal to 1 (PURCHASED) and a getSkus()
     * list containing PURCHASED_KEY.
     */
    private static boolean hasCompletedAdFreePurchase(List<Purchase> purchases) {
        // Callers check that the list is non-null; an empty list gives false.
        for (Purchase purchase : purchases) {
            if (purchase != null && purchase.getPurchaseState() == 1 && purchase.getSkus() != null && purchase.getSkus().contains(PURCHASED_KEY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the billing client and, once connected, reconciles the stored ads flag with the
     * in-app purchases the store reports. Each change of the flag is saved and the activity is
     * recreated, so the drawer's purchase entry and the banner follow the new state.
     */
    private void setupBilling() {
  	  billingClient = com.android.billingclient.api.BillingClient.newBuilder(this)
           .setListener(new com.android.billingclient.api.PurchasesUpdatedListener() {
               @Override
               public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult,  List<Purchase> purchases) {
        		   // Only a result whose getResponseCode() is 0 (OK) together with a matching purchase disables ads;
        		   // any other result leaves the flag alone.
        		   if (billingResult.getResponseCode() == 0 && purchases != null && hasCompletedAdFreePurchase(purchases)) {
                     if (favoriteStore == null) {
            		   favoriteStore = OfflineMapSettings.getInstance(MainActivity.this);
           		    }
           		   favoriteStore.adsDisabled = true;
           		   favoriteStore.saveAdsDisabled(MainActivity.this);
           		   restartActivity(MainActivity.this);
                }
              }
             }).enablePendingPurchases().build();
 		  
        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
 			@Override
 			public void onBillingSetupFinished(com.android.billingclient.api.BillingResult setupResult) {
				if (setupResult.getResponseCode() == 0) {
				 billingClient.queryPurchasesAsync("inapp", new com.android.billingclient.api.PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List<Purchase> list) {
						if (favoriteStore == null) {
							favoriteStore = OfflineMapSettings.getInstance(MainActivity.this);
						}
						// An empty purchase list while the stored flag says ads are off turns ads
						// back on.
						if (list.size()==0 && favoriteStore.adsDisabled) {
							favoriteStore.adsDisabled = false;
	           	    		favoriteStore.saveAdsDisabled(MainActivity.this);
						   restartActivity(MainActivity.this);
						}
                    
						for (int i=0; i<list.size(); i++) {
							final com.android.billingclient.api.AcknowledgePurchaseResponseListener acknowledgeListener = new com.android.billingclient.api.AcknowledgePurchaseResponseListener() {
								@Override
								public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {
								}
                         };
                                    
						// Purchases whose getPurchaseState() is 1 and isAcknowledged() is false are acknowledged; the listener
						// ignores the outcome.
						if ((list.get(i).getPurchaseState() == 1) && !list.get(i).isAcknowledged()) {
							   final com.android.billingclient.api.AcknowledgePurchaseParams acknowledgeParams = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder().setPurchaseToken(list.get(i).getPurchaseToken()).build();
							   billingClient.acknowledgePurchase(acknowledgeParams, acknowledgeListener);
						}
                        ArrayList<String> skus = list.get(i).getSkus();
                        for (int j=0; j<skus.size(); j++) {
                        	// The flag is set before restarting, so a second matching SKU in the
                        	// same response finds it already true and does not restart again.
                        	if (TextUtils.equals(PURCHASED_KEY,skus.get(j)) && !favoriteStore.adsDisabled) {
                        		favoriteStore.adsDisabled = true;
                        		favoriteStore.saveAdsDisabled(MainActivity.this);
                        		restartActivity(MainActivity.this);
                        	}
				          }
			   	   }
		        }
             });
          }
        }

	    @Override
		public void onBillingServiceDisconnected() {
		}

 	    });    
    }

	/**
	 * Switches measuring on and swaps the measure button for the clear button; switching it off
	 * goes through clearMeasurement, which resets all measurement state.
	 */
	public void ActivateMeasure(View v) {
	    try {
			if (!measuring) {
			     measuring = true;
			     findViewById(ResourceHelper.getId("imageMeasure")).setVisibility(View.GONE);
			     findViewById(ResourceHelper.getId("imageButtonMeasureClear")).setVisibility(View.VISIBLE);
			} else {
			     measuring = false;
			     clearMeasurement();
			}
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no provider on, offers the location settings. With no known position, shows a toast. A
	 * position outside the loaded map opens the outside-location dialog; inside, the map moves
	 * there at zoom 18 and a follow layer is added if none exists.
	 */
	public void ActivateMyPlace(View v) throws ResourceHelper.ResourceNotFoundException {
		if (mapCount == 0) {
		    return;
		}		
		if(!gpsEnabled && !networkEnabled) {
			String gpsSettings=null;
			String gpsDisabled=null;
			String gpsSettingsInfo=null;
			String cancel=null;
			try {
				gpsDisabled = getResources().getString(ResourceHelper.getStringId("gps_not_enabled"));
				gpsSettingsInfo = getResources().getString(ResourceHelper.getStringId("gps_not_enabled_info"));
				gpsSettings = getResources().getString(ResourceHelper.getStringId("Settings"));
				cancel = getResources().getString(ResourceHelper.getStringId("Cancel"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				   e.printStackTrace();
			}
			new AlertDialog.Builder(this)
			.setIcon(getResources().getIdentifier("smartmaps", "drawable", getPackageName()))
			.setTitle(gpsDisabled).setMessage(gpsSettingsInfo)
			.setPositiveButton(gpsSettings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					     startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
				}})
			.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			     @Override
			     public void onClick(DialogInterface dialog, int id) {
			   }
			})
		   .show();
		} else{
			if (myLatitude == 0) {
				try {
					// The int passed here is a string resource id, which this Toast.makeText
					// overload shows as its text.
					Toast.makeText(this, ResourceHelper.getStringId("Position_not_yet_known"), Toast.LENGTH_LONG).show();
				} catch (ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
				return;
			}
	
			LatLong currentGeoPoint = new LatLong(myLatitude, myLongitude);		
			MapPosition mapPosition = new MapPosition(currentGeoPoint, (byte) 18);
			// Inside means inside the tile layer's data store bounding box.
			boolean isMapContains = mapLayer.getMapDataStore().boundingBox().contains(currentGeoPoint); 
			if (!isMapContains) { 	 
				showOutsideLocationDialog(mapFile.getMapFileInfo());
			}else{
				mapView.getModel().mapViewPosition.setMapPosition(mapPosition);
				if (followMarker == null) {
					Drawable drawable = null;
					try {
						drawable = getResources().getDrawable(ResourceHelper.getDrawableId("follow_cursor"));
					} catch (ResourceHelper.ResourceNotFoundException e1) {
						e1.printStackTrace();
					}
					Bitmap markerBitmap = AndroidGraphicFactory.convertToBitmap(drawable);
					followMarker = new LocationLayer(this, mapViewPositions.get(0), markerBitmap);
					followMarker.setMinDistance(0);
					followMarker.setMinTime(0);
					layerManagers.get(0).getLayers().add(this.followMarker);
					followMarker.enable(true);
				 }
				// With "is_center_position" on, the follow layer keeps the map centred on the
				// user.
				boolean isCentered = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_center_position", false);
			 if (isCentered) {
				 followMarker.setRecenter(true);
			    }
			}
		}
	}

    /**
     * Drawer rows: 0 favourites, 1 GPS info, 2 settings, 3 about, 4 purchase. Row 4 exists only
     * while ads are shown, as onCreate builds the list. Any other position returns without closing
     * the drawer.
     */
    private class DrawerItemClickListener implements
	    AdapterView.OnItemClickListener {
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  		   switch (position) {
			   case 0:
				     showFavoritesDialog();
		           break;
			   case 1:
				     showGpsInfoDialog();
			           break;
			   case 2: try {
				     openSettings();
				} catch (Exception e) {}
		           break;
			   case 3: try {
				     showAboutDialog();
				} catch (Exception e) {}
		           break;
			   case 4:
				     startPurchase();
		           break;
			   default:
				     return;
  		   }

  		   drawerLayout.closeDrawers();
	}
     }
		
    /**
     * Icons are a parallel list to the texts; each row gets its icon on the left with 12 dp
     * padding.
     */
    public class IconArrayAdapter extends ArrayAdapter<String> {
      private List<Integer> icons;

      public IconArrayAdapter(Context context, String[] texts, Integer[] icons) {
          super(context, android.R.layout.select_dialog_item, texts);
          this.icons = Arrays.asList(icons);
      }

	@Override
        public View getView(int position, View convertView, ViewGroup parent) {
     	  View view = super.getView(position, convertView, parent);
    	  TextView textView = (TextView)view.findViewById(android.R.id.text1);
    	  textView.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), 0, 0, 0);
    	  textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
          return view;
      }
     }

    /**
     * Looks up the one SKU and starts the store's purchase screen with the first result; no result
     * means nothing happens. The outcome arrives in the PurchasesUpdatedListener set in
     * setupBilling. Any exception is swallowed.
     */
    public void launchPurchaseFlow(String sku) {
        try {
            List<String> skuList = new ArrayList<String>();
            skuList.add(sku);
            com.android.billingclient.api.SkuDetailsParams.Builder paramsBuilder = com.android.billingclient.api.SkuDetailsParams.newBuilder();
            paramsBuilder.setSkusList(skuList).setType("inapp");
            billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                        return;
                    }
                    com.android.billingclient.api.BillingFlowParams flowParams = com.android.billingclient.api.BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                    billingClient.launchBillingFlow(MainActivity.this, flowParams).getResponseCode();
                }
            });
        } catch (Exception e) {}
    }
	    
	    /**
	     * Loads the routing graph from the "graph" folder inside the map directory on a background
	     * thread, then marks routing ready on the UI thread. Without that folder routingReady
	     * stays false, and picking a route end shows the loading toast. Contraction hierarchies
	     * are turned off, so requests use the flexible algorithms, matching the "dijkstrabi" set
	     * in calculateRoute.
	     */
	    void loadRoutingGraph() {
	    	try {

				 File graphDir = new File(getMapDirectory() + "/graph");
				 if (graphDir.exists()){
 		            new BackgroundTask<Void, Void, Path>() {
		                @Override
		                protected void onPostExecute(Path o) {
		                      finishTask();
		                      setRoutingReady();
		                }		
		                @Override
		                protected Path runInBackground(Void... v) {
		                        GraphHopper tmpHopp = new GraphHopper().forMobile();
		                        tmpHopp.setCHEnabled(false);
		                        tmpHopp.setCHEnable(false);
		                        tmpHopp.load(getMapDirectory() + "/graph");
		                        Log.i("MainActivity", "found graph " + tmpHopp.getGraphHopperStorage().toString() + ", nodes:" + tmpHopp.getGraphHopperStorage().getNodes());
		                        graphHopper = tmpHopp;
		                        return null;
		                }
		            }.execute();  	 			          					        			
				 }

		    } catch (AssertionError err) {
				err.printStackTrace();
		    }
	    }

    /**
     * Looks for POIs within about 10 m of the pressed point, a half-size of asin(10 / 6378000) *
     * 180 / PI, about 0.00009 degrees, and prefills the title with the first name found. Saving
     * stores the favourite and adds its pin.
     */
    public void showAddFavoriteDialog(final LatLong geoPoint) {
        double mLat = geoPoint.latitude;
		double mLon = geoPoint.longitude;
		int distRadius = 10; // in meters
		double cosLatitude = Math.cos(mLat * Math.PI / 180);
		double earthR = 6378000; // earth radius in meters
		double latSize = Math.asin(distRadius / earthR) * 180; // half-size of the search box in latitude, degrees times PI
		double lonSize = Math.asin(distRadius / (cosLatitude * earthR)) * 180; // half-size of the search box in longitude, degrees times PI
	    String usedMap = currentMap.kind;
		ArrayList<SearchResult> result = MapDataSource.loadPoisInBounds(getMapDirectory(), geoPoint.latitude,  geoPoint.longitude, usedMap,getResources().getConfiguration().locale.getLanguage(), mLat + latSize / Math.PI, mLat - latSize / Math.PI, mLon + lonSize / Math.PI, mLon - lonSize / Math.PI);
	    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		final EditText titleBox = new EditText(MainActivity.this);
		try {
			titleBox.setHint(getResources().getString(ResourceHelper.getStringId("mp_addcomment")));
		} catch (ResourceHelper.ResourceNotFoundException | Resources.NotFoundException e1) {
		    e1.printStackTrace();
		}
		if (result.size() > 0) {
		    titleBox.setText(result.get(0).name);
		}

		LinearLayout fullLayout = new LinearLayout(MainActivity.this);
		fullLayout.setOrientation(LinearLayout.VERTICAL);
		final ImageView iconButton = createFavoriteIcon();

		LinearLayout iconLabel = new LinearLayout(MainActivity.this);
		iconLabel.setOrientation(LinearLayout.HORIZONTAL);
		final EditText colorLabel = new EditText(MainActivity.this);
		try {
		    colorLabel.setText(getResources().getString(ResourceHelper.getStringId("fv_color"))+ "  ");
		} catch (ResourceHelper.ResourceNotFoundException | Resources.NotFoundException e) {
		    e.printStackTrace();
		}
		colorLabel.setFocusable(false);
		iconLabel.addView(colorLabel);
		iconLabel.addView(iconButton);    
		fullLayout.addView(iconLabel);
		fullLayout.addView(titleBox);
		builder.setView(fullLayout);
		builder.setIcon(MainActivity.this.getResources().getIdentifier("smartmaps", "drawable", MainActivity.this.getPackageName()));
		try {
		    builder.setTitle(MainActivity.this.getResources().getString(ResourceHelper.getStringId("mp_favorites")));
		} catch (ResourceHelper.ResourceNotFoundException | Resources.NotFoundException e) {
		    e.printStackTrace();
		}
		try {
		    builder.setMessage(MainActivity.this.getResources().getString(ResourceHelper.getStringId("mp_addfavoritestext")));
		} catch (ResourceHelper.ResourceNotFoundException | Resources.NotFoundException e) {
		    e.printStackTrace();
		}
		try {
		    builder.setPositiveButton(MainActivity.this.getResources().getString(ResourceHelper.getStringId("mp_addfavorites")), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    Poi newFav = new Poi();
			    newFav.setCity(currentMap.kind);
			    if (titleBox.getText().toString().trim().length() > 0) {
				newFav.setTitle(titleBox.getText().toString().trim());
			    } else {
				DecimalFormat newFormat = new DecimalFormat("#.000");
				String formattedLat = newFormat.format(geoPoint.latitude);									
				formattedLat = formattedLat.replace(",", ".");
				String formattedLon = newFormat.format(geoPoint.longitude);									
				formattedLon = formattedLon.replace(",", ".");
				newFav.setTitle(formattedLat + ", " + formattedLon);
			    } 
			    newFav.setLatitude(geoPoint.latitude);
			    newFav.setLongitude(geoPoint.longitude);
			    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    Date today = new Date();
			    String stringDate = timeFormat.format(today);
			    newFav.setDate(stringDate);
			    newFav.setLevel(Integer.valueOf(iconButton.getTag().toString()));
			    favoriteStore.addFavorite(MainActivity.this, newFav, currentMap.kind);											
			    layerManagers.get(0).getLayers().add(createFavoriteMarker(newFav.getTitle(), geoPoint, Integer.valueOf(iconButton.getTag().toString())));
			}});
		} catch (ResourceHelper.ResourceNotFoundException | Resources.NotFoundException e) {
		    e.printStackTrace();
		}
		try {
		    builder.setNegativeButton(MainActivity.this.getResources().getString(ResourceHelper.getStringId("cancel")),
		    new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		    });
		} catch (ResourceHelper.ResourceNotFoundException | Resources.NotFoundException e) {
		    e.printStackTrace();
		}
		builder.show();
	}
	
	/**
	 * Shows a two-item menu: route from or to this point, and add a favourite. Any open
	 * instruction bubble is removed first. When a location is known and both it and the pressed
	 * point lie inside the map, the current location becomes the route start, so the menu offers
	 * "to here" and one pick computes the route. Returns true so the press counts as handled.
	 */
	@SuppressLint("NewApi")
	protected boolean handleLongPress(final LatLong geoPoint, final org.mapsforge.core.model.Point viewPosition, final org.mapsforge.core.model.Point tapPoint) {
	    String menuRoute = "1";
		String menuFavorite = "2";
		String carTitle = "";
		String bikeTitle = "";
		String footTitle = "";
		int routeIcon = -1;
		int favoriteIcon = -1;
		int car = -1; 
		int bike = -1; 
		int foot = -1;
        if (tappedTurnMarker != null) {
			 layerManagers.get(0).getLayers().remove(tappedTurnMarker);
		}
		if (lastLocation != null
				&& mapLayer.getMapDataStore().boundingBox().contains(geoPoint)
				   && mapLayer.getMapDataStore().boundingBox().contains(new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude()))){
	 		 routeStart = new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude());
	 		 // An end marker from the last route means it is still drawn; it is cleared before the
	 		 // new route.
	 		 if (routeEndMarker != null) {
	 			 this.clearOverlays();
	 		 }
		}	
		try {
			menuFavorite = getResources().getString(ResourceHelper.getStringId("add_to_bookmarks"));
			menuRoute =getResources().getString(ResourceHelper.getStringId("p2p_from_here"));	
			if (routeStart != null) {
	    		menuRoute =getResources().getString(ResourceHelper.getStringId("p2p_to_here"));	
	    	}
			routeIcon=ResourceHelper.getDrawableId("btn_route");	
			favoriteIcon=ResourceHelper.getDrawableId("btn_favorites");
			carTitle = getResources().getString(ResourceHelper.getStringId("route_profile_car"));
			bikeTitle = getResources().getString(ResourceHelper.getStringId("route_profile_bike"));
			footTitle = getResources().getString(ResourceHelper.getStringId("route_profile_foot"));
			car = ResourceHelper.getDrawableId("btn_car");
			bike = ResourceHelper.getDrawableId("btn_bike");
			foot = ResourceHelper.getDrawableId("btn_walking");
		} catch (ResourceHelper.ResourceNotFoundException  e) {
			e.printStackTrace();
		}
	    String[] menuArray = new String[]{menuRoute, menuFavorite};
	    Integer[] iconsArray= new Integer[]{routeIcon, favoriteIcon};
		IconArrayAdapter itemAdapter = new IconArrayAdapter(MainActivity.this, menuArray, iconsArray);
		String[] subMenuArray=new String[]{carTitle,bikeTitle,footTitle};
		Integer[] subIconsArray= new Integer[]{car, bike,foot};
		IconArrayAdapter subitemAdapter = new IconArrayAdapter(MainActivity.this, subMenuArray, subIconsArray);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setAdapter(itemAdapter, new DialogInterface.OnClickListener() {
		   @SuppressLint("NewApi")
		   @Override
		   public void onClick(DialogInterface dialog, int which) {
		   if (which==(1)){
			      showAddFavoriteDialog(geoPoint); 
		   }
		   if (which==(0)){
			  Layers layers = mapView.getLayerManager().getLayers();						  
			  try {
		   	    routeEndIconId = ResourceHelper.getDrawableId("routing_end"); 
		   	    routeStartIconId = ResourceHelper.getDrawableId("routing_start");
		   	 	routeWaitIconId = ResourceHelper.getDrawableId("wait");	 	
		      } catch (ResourceHelper.ResourceNotFoundException e) {
		   	    e.printStackTrace();
		      }						  						  
		      // A pick starts a new route when there is no start yet or when routeEnd is still
		      // set, which happens after a failed route because only success clears both
		      // endpoints.
		      if (routeStart == null || routeEnd != null) {
			      routeStart = geoPoint;
			      routeEnd = null;
			      clearOverlays();
			      if (routeStartIconId != 0) {
			    	   routeStartMarker = createIconMarker(routeStart, routeStartIconId);		
				       if (routeStartMarker != null) {
				    	   layers.add(routeStartMarker);
				       }
			       }										
			   } else {						
				// Without a loaded graph the start is dropped, so the user must pick both points
				// again.
				if (!routingReady) {
					Toast.makeText(MainActivity.this, "Loading graph. Preparation still in progress...", Toast.LENGTH_LONG).show();
                    clearOverlays();
					routeStart = null;
				    return;
				}							
				routeEnd = geoPoint;
	 			 if (routeEndIconId != 0) {
	 				 routeEndMarker = createIconMarker(routeEnd, routeEndIconId);
	 				 if (routeEndMarker!=null) {
	 					 layers.add(routeEndMarker);
	 		         }   
	 			 }	
	 			if (routeWaitIconId != 0) {
	 				// The wait marker goes at the map centre, not at either route point.
	 				waitMarker =  createPlainMarker(MainActivity.this.mapViewPositions.get(0).getCenter(), routeWaitIconId);
	 				MainActivity.this.layerManagers.get(0).getLayers().add(waitMarker);
                }
	 			routeVehicle = VehicleProfile.CAR;
	 			final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
	 			// Only the exact values "Bike" and "Foot" change the vehicle; anything else routes
	 			// by car.
	 			String profile = p.getString("route_profile", "Car");
	             if (profile.equals("Bike")) {
	           	 routeVehicle = VehicleProfile.BIKE;
	             }
	             if (profile.equals("Foot")) {
	           	 routeVehicle = VehicleProfile.FOOT;
	             }
                calculateRoute(routeStart.latitude, routeStart.longitude, routeEnd.latitude, routeEnd.longitude);
			     }									  
		     }
		   }
		});
		
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();	
		return true;
	}
	
	 /**
	  * Acts only while measuring. The first tap places a start pin; each later tap adds the
	  * segment from the previous point to the running total and replaces both the red line through
	  * all points and the distance label at the newest point. Example: taps 300 m and then 200 m
	  * apart show "0.5 km".
	  */
	 public void handleMapTap(LatLong geoPoint) {
		try {
	             if (measuring) {
				if (measurePoints == null) {
					measurePoints = new ArrayList<LatLong>();
				}

				measurePoints.add(geoPoint);
				if (measurePoints.size() > 1) {
				    if (measurePolyline != null) {
				    	layerManagers.get(0).getLayers().remove(measurePolyline);
				    }
					if (measureLabelMarker != null) {
						 layerManagers.get(0).getLayers().remove(measureLabelMarker);
					}

					measureDistance += MapDataSource.distanceMeters(measurePoints.get(measurePoints.size() - 2).latitude,  measurePoints.get(measurePoints.size() - 2).longitude, geoPoint.latitude, geoPoint.longitude);
					measurePolyline = new Polyline(OverlayBubble.createPaint(AndroidGraphicFactory.INSTANCE.createColor(255, 0, 0, 255), 4, Style.STROKE), AndroidGraphicFactory.INSTANCE);

					final List<LatLong> waypoints = measurePolyline.getLatLongs();
					for (int i = 0; i < measurePoints.size(); i++) {
					    waypoints.add(measurePoints.get(i));
					}
					layerManagers.get(0).getLayers().add(measurePolyline);
					
					final TextView view = new TextView(this);
			        OverlayBubble.setBackground(view, MainActivity.this.getResources().getDrawable(ResourceHelper.getDrawableId("balloon_overlay_unfocused")));
					view.setGravity(Gravity.CENTER);

					view.setMaxEms(20);
					view.setTextSize(15);
					view.setTextColor(Color.BLACK);
					DecimalFormat decimalFormat = new DecimalFormat("#.###");

					SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
					String unit_name = sharedPreferences.getString("measure_unit", "km");
					// meters to kilometers or to miles
					double metersToUnit = 0.00062137;
					if (unit_name.equals("km")) {
				    	metersToUnit = 0.001;
					}
					// Example: 2500 m with unit "km" shows "2.5 km"; any other unit uses the miles
					// factor, giving 1.553.
					String distanceText = decimalFormat.format(measureDistance * metersToUnit);
					view.setText(distanceText + " "+ unit_name);

					markerBitmap = OverlayBubble.createBitmap(this, view);
					markerBitmap.incrementRefCount();
					measureLabelMarker = new Marker(geoPoint, markerBitmap, 0, -markerBitmap.getHeight() / 2);
				    layerManagers.get(0).getLayers().add(measureLabelMarker);	
				    				
			} else {
				final TextView textView = new TextView(this);
		        OverlayBubble.setBackground(textView, MainActivity.this.getResources().getDrawable(ResourceHelper.getDrawableId("bluepin")));
				markerBitmap = OverlayBubble.createBitmap(this, textView);
				this.measureStartMarker = new Marker(geoPoint, markerBitmap, 0, -this.markerBitmap.getHeight() / 2);
				layerManagers.get(0).getLayers().add(measureStartMarker);					
					}
				}
		}catch(ResourceHelper.ResourceNotFoundException e){
			e.printStackTrace();
		}
	}
	 
	    /**
	     * measurePoints stays null until the first measuring tap; measureDistance is the sum in
	     * metres of all segments so far.
	     */
	    boolean measuring = false;
	    List<LatLong> measurePoints = null;
	    Polyline measurePolyline = null;
	    double measureDistance = 0.0;
	    Marker measureLabelMarker = null;
	    Marker measureStartMarker = null;

    /**
     * The position observer can fire off the UI thread, so the button update is posted to the map
     * view in that case.
     */
    public void onZoomChanged(final int zoomLevel) {
		if (AndroidUtil.currentThreadIsUiThread()) {
		    updateZoomButtons(zoomLevel);
		} else {
		    this.mapView.post(new Runnable() {
			 @Override
			 public void run() {
			     updateZoomButtons(zoomLevel);
			  }
		    });
		}
	  }

    /**
     * Finishes this instance and starts a new one with the same intent, so onCreate and onStart
     * run again.
     */
    public void reloadActivity() {
	  Intent intent = getIntent();
	  finish();
	  startActivity(intent);
	 }
	 
    /**
     * Toasts must be shown from the UI thread; calls from other threads are moved there.
     */
    public void showToast(final String text) {
        if (AndroidUtil.currentThreadIsUiThread()) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, text,Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Full-screen window with the action bar hidden; the drawer is opened through openDrawerPanel
     * instead.
     */
    protected void setupActionBar() {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);	
			try {
				this.actionBar = this.getSupportActionBar();
				if (this.actionBar != null) {
					this.actionBar.hide();
				}				
			}catch (Exception e){}
    }

    /**
     * Routes on a background task and draws the result on the UI thread in onPostExecute.
     * graphHopper must be loaded; handleLongPress checks routingReady before calling this.
     */
    public void calculateRoute(final double startLatitude,final double startLongitude, final double endLatitude,final double endLongitude) {
	    	 try{
	    		Log.i("MainActivity", "calculating path ...");
		    	new AsyncTask<Void, Void, PathWrapper>(){
		    		@Override
		    		protected PathWrapper doInBackground(Void... v) {
							GHRequest req = new GHRequest(startLatitude,
									startLongitude,
									endLatitude,
									endLongitude)
								.setAlgorithm("dijkstrabi");
							req.getHints().put("instructions", "true");
							// The instruction texts come in the device's language.
							req.setLocale(new Locale(getResources().getConfiguration().locale.getLanguage()));
							req.setVehicle(routeVehicle.key);
				    		GHResponse response = graphHopper.route(req);
				    		// Without a path getBest() throws: the errors then go on an empty path, so
				    		// onPostExecute shows the failure toast.
				    		return response.hasErrors() ? new PathWrapper().addErrors(response.getErrors()) : response.getBest();
		    		}	 	    		
		            @Override
		            protected void onPostExecute(PathWrapper pathWrapper) { 
				    		// When hasErrors() is false the route is drawn; otherwise the overlays are
				    		// cleared and getErrors() is logged.
				    		if (!pathWrapper.hasErrors()) {
				    		    // Success draws the solid line, the arrow line and the turn
				    		    // markers, keeps the route in routeWrapper and removes the wait
				    		    // marker.
				    		    routePolyline = createRoutePolyline(pathWrapper);
							    mapView.getLayerManager().getLayers().add(routePolyline); 
							    routeArrowPolyline = createDashedPolyline(pathWrapper);
				    		    mapView.getLayerManager().getLayers().add(routeArrowPolyline);
				    		   	routeTurnMarkers = createTurnMarkers(pathWrapper);
				    		   	if (routeTurnMarkers.size() > 0) {
									  for (int i = 0; i < routeTurnMarkers.size(); i++) {
										  layerManagers.get(0).getLayers().add(routeTurnMarkers.get(i));
									  }			          
								}
							    routeWrapper = pathWrapper;
							    if (waitMarker != null) {
			 						  layerManagers.get(0).getLayers().remove(waitMarker); 
							    }
				 				// Both endpoints are cleared so the next long press starts a new
				 				// route.
				 				routeStart = routeEnd = null;	 				
				 	            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
				 	            // The preference stays true until the disclaimer's box is ticked,
				 	            // so the disclaimer shows after every route until then.
				 	            boolean needWarning = preferences.getBoolean("dont_warning_routingmessage", true);
				 	            if (needWarning) {
				 	                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				 	                LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
										try {
											View checkboxLayout = factory.inflate(ResourceHelper.getLayoutId("checkbox"), null);
											if(checkboxLayout != null){
												skipRoutingWarningBox = (CheckBox) checkboxLayout.findViewById(ResourceHelper.getId("skip"));
				 	                    		builder.setView(checkboxLayout);
				 	                    		String message1 = getResources().getString(ResourceHelper.getStringId("dialog_routing_disclaimer_precision"));
				 	                    		String message2 = getResources().getString(ResourceHelper.getStringId("dialog_routing_disclaimer_recommendations"));
				 	                    		builder.setMessage(message1 + "\n" + message2);
				 	                    		builder.setTitle(MainActivity.this.getResources().getString(ResourceHelper.getStringId("dialog_routing_disclaimer_title")));
				 	                		} 
										} catch (ResourceHelper.ResourceNotFoundException e) {
											e.printStackTrace();
										}

				 	                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				 	                        @Override
				 	                        public void onClick(DialogInterface dialog, int which) {
				 	                            if (skipRoutingWarningBox != null && skipRoutingWarningBox.isChecked()) {
				 	                                final SharedPreferences.Editor editor = preferences.edit();
				 	                                editor.putBoolean("dont_warning_routingmessage", false);
				 	                                editor.commit();
				 	                            }
				 	                        }
				 	                    });
				 	                    builder.create();
				 	                    builder.show();
				 	                }

									try {
										DecimalFormat newFormat = new DecimalFormat("#.###");
										// getDistance() divided by 1000 with up to three decimals: 12345
										// shows as 12.345.
										String distText =  getResources().getString(ResourceHelper.getStringId("route_general_information")) + " " + newFormat.format(pathWrapper.getDistance() / 1000.0) + " " + getResources().getString(ResourceHelper.getStringId("kilometer_value"));
										Toast.makeText(MainActivity.this, distText, Toast.LENGTH_LONG).show();										
									} catch (ResourceHelper.ResourceNotFoundException e) {
										e.printStackTrace();
									}											
							} else {
							    // On failure all route overlays go and the endpoints stay set, so
							    // the next pick starts over.
							    clearOverlays();
							    try {
									Toast.makeText(MainActivity.this, ResourceHelper.getStringId("dialog_routing_cant_build_route"), Toast.LENGTH_LONG).show();
								} catch (ResourceHelper.ResourceNotFoundException e) {
									e.printStackTrace();
								}
								Log.e("MainActivity", "Error:" + pathWrapper.getErrors());
		    	    
		            }
		         }
		      }.execute();  	    
		    } catch (AssertionError err) {
				err.printStackTrace();
		    }
	 }
 
    /**
     * Removes the measuring line, label and start pin, restores the measure button and resets all
     * measuring state; onPause calls it, so a measurement never survives a pause.
     */
    public void clearMeasurement() {
    	if (measurePolyline != null) {
		    layerManagers.get(0).getLayers().remove(measurePolyline);
		}
		if (measureLabelMarker != null) {
			 layerManagers.get(0).getLayers().remove(measureLabelMarker);
		}
		if (measureStartMarker != null) {
			 layerManagers.get(0).getLayers().remove(measureStartMarker);
		} 
		try {
			findViewById(ResourceHelper.getId("imageMeasure")).setVisibility(View.VISIBLE);
			findViewById(ResourceHelper.getId("imageButtonMeasureClear")).setVisibility(View.GONE);
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}	
		this.measuring = false;
		this.measurePoints = null;
		this.measurePolyline = null;
		this.measureDistance = 0;
		this.measureLabelMarker = null;
		this.measureStartMarker = null;
    }
    

    public void actionWarning(View view) {
    }

    /**
     * When "is_showfavorites" is on, removes every Marker from the map and adds one pin per stored
     * favourite of the current map. A level of 0 is drawn as 1. loadMap calls this before
     * refreshRouteLayers, so route markers are added after this removal.
     */
    public void refreshFavoriteMarkers() {
			final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			boolean showFav = defaultSharedPreferences.getBoolean("is_showfavorites", true);
			if (showFav) {
				for (Object layer : this.layerManagers.get(0).getLayers()) {
					if (layer instanceof Marker) {
						Marker marker = (Marker)layer;
						this.layerManagers.get(0).getLayers().remove(marker);
					}
				}

				List<Poi> favoritesList = this.favoriteStore.getFavorites(this, this.currentMap.kind);
				int j;
				if (favoritesList != null && favoritesList.size() > 0) {
					for(j = 0; j < favoritesList.size(); ++j) {
						LatLong geoPoint = new LatLong(favoritesList.get(j).getLatitude(), favoritesList.get(j).getLongitude());
						int favIconType = favoritesList.get(j).getLevel();
						if (favIconType == 0) {
							favIconType =1;
						}

						// stored drawable resource ids are mapped to color indexes 1..8
						if (favIconType > 8) {
							if (favIconType == 2130837662) {
								favIconType = 1;
							}

							if (favIconType == 2130837664) {
								favIconType = 2;
							}

							if (favIconType == 2130837666) {
								favIconType = 3;
							}

							if (favIconType == 2130837668) {
								favIconType = 4;
							}

							if (favIconType == 2130837670) {
								favIconType = 5;
							}

							if (favIconType == 2130837672) {
								favIconType = 6;
							}

							if (favIconType == 2130837674) {
								favIconType = 7;
							}

							if (favIconType == 2130837676) {
								favIconType = 8;
							}
						}

						this.layerManagers.get(0).getLayers().add(this.createFavoriteMarker(favoritesList.get(j).getTitle(), geoPoint, favIconType));
				    }
			    }
		       }
    }
	 
	  /**
	   * Reads the managers of the views setupMapView added; runs after it in onCreate.
	   */
	  protected void collectLayerManagers() {
		  for (MapView map : this.mapViews) {
			  this.layerManagers.add(map.getLayerManager());
		  }
	  }
	  
	  /**
	   * Rebuilds the map on each start. Lists the maps, destroys the old layers, purges the tile
	   * cache, registers location updates, opens the first listed map with the preferred language,
	   * adds the tile layer, favourites and route, chooses where to look, applies display
	   * preferences and starts the graph load. Any exception ends it early with its message shown
	   * as a toast.
	   */
	  protected void loadMap() {
			try {
				LatLong currentGeoPoint;
				if (this.favoriteStore == null) {
					this.favoriteStore = OfflineMapSettings.getInstance(this);
				}	
	   		    // With no maps, items.get(0) below throws and the catch shows its message.
	   		    ArrayList<SearchResult> items = MapDataSource.listMaps(this.getMapDirectory(), TownMapApplication.getAppPackage());
			    this.mapCount = items.size();
			    this.currentMap = null;
			    this.mapLayer = null; 
			    this.clearLayers();
			    this.purgeTileCache();
			    this.gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			    this.networkEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			    Location location;
				// The first position comes from the network provider's last known location; the
				// GPS provider's last known location is read only when the network gave none.
				if (this.gpsEnabled || this.networkEnabled) {
					location = null;
					if (this.networkEnabled) {
					     this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, this.locationMinTime, this.locationMinDistance, this.gpsLocationListener);						
					     LocationManager manager = this.locationManager;
						if (manager != null) {
							location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						    if (location != null) {
							this.myLatitude = location.getLatitude();
							this.myLongitude = location.getLongitude();
						    }
						}
					}
				if (this.gpsEnabled) {
					if (location == null) {
					    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.locationMinTime, this.locationMinDistance, this.gpsLocationListener);
					    LocationManager manager = this.locationManager;
					    if (manager != null) {
							Location gpsloc = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (gpsloc != null) {
							this.myLatitude = gpsloc.getLatitude();
							this.myLongitude = gpsloc.getLongitude();
				 		   }
				        }
					}else{
						this.myLatitude = location.getLatitude();
						this.myLongitude = location.getLongitude();
					}
				}
			}			
			// Both existing providers are registered again with zero intervals regardless of their
			// enabled state.
			if (this.locationManager.getProvider(LocationManager.NETWORK_PROVIDER)!=null){
			   this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, this.gpsLocationListener);
			}	
			
			if (this.locationManager.getProvider(LocationManager.GPS_PROVIDER)!=null){
		       this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this.gpsLocationListener);
			}
			Drawable drawable = null;
			try {
				drawable = this.getResources().getDrawable(ResourceHelper.getDrawableId("follow_cursor"));
			} catch (ResourceHelper.ResourceNotFoundException e1) {
				e1.printStackTrace();
			}
			Bitmap markerBitmap = AndroidGraphicFactory.convertToBitmap(drawable);	
			try {
				findViewById(ResourceHelper.getId("imageSearch")).setVisibility(View.VISIBLE);
			}catch (ResourceHelper.ResourceNotFoundException e){
				e.printStackTrace();
			}
			
			final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			this.multiMapStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
			// A value other than "default" opens the map file with that preferred language.
			if (!defaultSharedPreferences.getString("language_map", "default").equals("default")) {
				this.mapFile = new MapFile(this.getMapFile(items.get(0).kind + ".map"), defaultSharedPreferences.getString("language_map", "default"));
			} else {
				this.mapFile = new MapFile(this.getMapFile(items.get(0).kind + ".map"));
			}

			this.mapLanguage = defaultSharedPreferences.getString("language_map", "default");
			this.multiMapStore.addMapDataStore(this.mapFile, false, false);
			this.currentMap = items.get(0);
			this.defaultCity = this.searchMap = this.displayedMap = this.currentMap;
			// Labels are drawn, and the layer is opaque, as the only base layer.
			this.mapLayer = this.createTileRendererLayer(this.tileCache, this.mapViewPositions.get(0), this.multiMapStore, this.createRenderTheme(), false, true);
			this.layerManagers.get(0).getLayers().add(this.mapLayer);
			MapFileInfo info = this.mapFile.getMapFileInfo();
			refreshFavoriteMarkers();
			refreshRouteLayers();
			IMapViewPosition selectedPosition;
			// A known position inside the map is shown at zoom 18 with a follow layer unless a
			// saved position exists; outside the map, with no saved position, the outside-location
			// dialog opens while the map shows its default view.
			if (this.myLatitude != 0.0) {	 			   
				currentGeoPoint = new LatLong(this.myLatitude,this.myLongitude);				  
				boolean isMapContains = info.boundingBox.contains(currentGeoPoint); 
				if (isMapContains) { 
					if (this.savedMapPosition == null) {
					  double latitude = this.myLatitude;
					  double longitude = this.myLongitude;
					  selectedPosition = this.mapView.getModel().mapViewPosition;
					  LatLong geoPoint = new LatLong(latitude, longitude);
					  byte locationZoom = 18;    	    	  
					  MapPosition mapPosition = new MapPosition(geoPoint, locationZoom);
					  selectedPosition.setMapPosition(mapPosition);
					}			
		    	 
				 this.followMarker = new LocationLayer(this, this.mapViewPositions.get(0), markerBitmap);		    	 	
		    	 this.followMarker.setMinDistance(0);
		    	 this.followMarker.setMinTime(0);
		    	 this.layerManagers.get(0).getLayers().add(this.followMarker);
		    	 this.followMarker.enable(true);

				} else {
					if (this.savedMapPosition == null) {
				   	    this.showOutsideLocationDialog(info);
				   	    this.restoreMapPosition(info);
					}
				}				
		     }else{
		    	 if (this.savedMapPosition == null) {
		    		 this.restoreMapPosition(info);
		    	 }
		     }
            this.updateGpsStatus();	 
            this.mapView.getMapScaleBar().setVisible(false);	 
			final boolean setZoomVisible = defaultSharedPreferences.getBoolean("is_showzoombuttons", true);
			if (!setZoomVisible) {
				this.zoomInButton.setVisibility(View.INVISIBLE);
				this.zoomOutButton.setVisibility(View.INVISIBLE);
			} else {
				this.zoomInButton.setVisibility(View.VISIBLE);
				this.zoomOutButton.setVisibility(View.VISIBLE);
			}

			final boolean keepScreenOn = defaultSharedPreferences.getBoolean("is_keepscreenon", true);
			if (keepScreenOn) {
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			if (this.followMarker != null) {
				final boolean setLocationCentered = defaultSharedPreferences.getBoolean("is_center_position", false);
				if (setLocationCentered) {
					this.followMarker.setRecenter(true);
					}
				}

			// The text scale preference is stored as a string, "1.0" by default; only a value
			// differing from the default user scale factor is applied.
			float textScale = Float.valueOf(defaultSharedPreferences.getString("settextmapsize_vector", "1.0"));
			if (textScale != DisplayModel.getDefaultUserScaleFactor()) {
				this.mapLayer.setTextScale(textScale);
			}

			// The saved position is used only when it belongs to the same map kind, and is cleared
			// either way so it applies once.
			if (this.savedMapPosition != null) {
				if (this.savedMapId.equals(this.currentMap.kind)) {
					if (this.mapViewPositions != null && this.mapViewPositions.get(0) != null) {   				  
						this.mapViewPositions.get(0).setMapPosition(this.savedMapPosition);
					}
				    this.savedMapPosition = null;
				}
			    this.savedMapPosition = null;
			}
		    this.loadRoutingGraph();
		}  catch (Exception e) {
		    Toast.makeText(this, e.getMessage(),Toast.LENGTH_LONG).show();
		}
    }
	  
	 /**
	  * Inflates the GPS info layout once and binds its views; updateGpsInfoText writes to them
	  * even while the dialog is hidden.
	  */
	 protected void createGpsInfoDialog() {
		    gpsInfoDialog = new Dialog(MainActivity.this, android.R.style.Theme_Translucent);
		    gpsInfoDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		    gpsInfoDialog.setCancelable(true);
		    try {
				gpsInfoDialog.setContentView(ResourceHelper.getLayoutId("gpsinfo"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
		    try {
		    	latitudeText = (TextView) gpsInfoDialog.findViewById(ResourceHelper.getId("latitudeText"));
		    	longitudeText = (TextView) gpsInfoDialog.findViewById(ResourceHelper.getId("longitudeText"));
		    	speedText = (TextView) gpsInfoDialog.findViewById(ResourceHelper.getId("speedText"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
		    try {
		    	qualityText = (TextView) gpsInfoDialog.findViewById(ResourceHelper.getId("qualityText"));
		    	satsTotalText = (TextView) gpsInfoDialog.findViewById(ResourceHelper.getId("satsTotalText"));
		    	satsUsedText = (TextView) gpsInfoDialog.findViewById(ResourceHelper.getId("satsUsedText"));
		    	gpsInfoExitButton = (Button) gpsInfoDialog.findViewById(ResourceHelper.getId("btnExit"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}   
		    gpsInfoExitButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    gpsInfoDialog.dismiss();				
		     }
		    });	
	}  
	  
	 /**
	  * The cast assumes each view's model holds a MapViewPosition; runs after setupMapView.
	  */
	 protected void collectMapViewPositions() {
		  for (MapView map : this.mapViews) {
			  this.mapViewPositions.add((MapViewPosition) map.getModel().mapViewPosition);
		  }
	 }
	 
	 /**
	  * Turns off the built-in zoom controls in favour of the layout's zoom images and watches the
	  * position so those images follow the zoom level.
	  */
	 protected void setupMapView() {
 		this.mapView.setClickable(true);
		this.mapView.getMapScaleBar().setVisible(true);
		this.mapView.setBuiltInZoomControls(false);
		this.mapViews.add(this.mapView);		
		this.positionObserver = new MapViewPositionObserver(this.mapView.getModel().mapViewPosition, this.mapView.getModel().mapViewPosition) {
		    @Override
		    public void onChange() {
			MainActivity.this.onZoomChanged(MainActivity.this.mapView.getModel().mapViewPosition.getZoomLevel());
		    }
		};
	 }

	  
	  /**
	   * Opens a share chooser with the subject and text; NEW_TASK lets it start from any context.
	   * Failures are swallowed.
	   */
	  public void shareText(String title,String message){
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			try {
			Intent chooser = Intent.createChooser(shareIntent, getResources().getString(ResourceHelper.getStringId("UniversChooser")));
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(chooser);
			}catch (ResourceHelper.ResourceNotFoundException e){
				e.printStackTrace();
			}
		}catch (Exception e){}
	}

	  /**
	   * The cache is named after the activity class and is persistent, so tiles can outlive this
	   * instance.
	   */
	  protected void createTileCache() {
			this.tileCache = AndroidUtil.createTileCache(this, this.getSimpleClassName(), this.mapViews.get(0).getModel().displayModel.getTileSize(), this.getTextScale(), this.mapViews.get(0).getModel().frameBufferModel.getOverdrawFactor(), true);
	  }
	  
	  /**
	   * Removes and destroys every layer of every manager; onStop calls it and onStart's loadMap
	   * rebuilds them.
	   */
	  protected void clearLayers() {
		  for (LayerManager layerManager : this.layerManagers) {
			  for (Layer layer : layerManager.getLayers()) {
				  layerManager.getLayers().remove(layer);
				  layer.onDestroy();
			  }
		  }
	 }
	  
	 /**
	  * Shows the app version ("?" if not found), the app icon and the exit, rate and email
	  * buttons. The rate button is always hidden; offline, rate and email are disabled. Email
	  * opens a mail chooser to the support address from the resources.
	  */
	 protected void showAboutDialog() throws ResourceHelper.ResourceNotFoundException  {
	    aboutDialog = new Dialog(MainActivity.this, android.R.style.Theme_Translucent);
	    aboutDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
	    aboutDialog.setCancelable(true);
	    try {
			aboutDialog.setContentView(ResourceHelper.getLayoutId("about"));
		} catch (ResourceHelper.ResourceNotFoundException e2) {
			e2.printStackTrace();
		}
	    TextView appVersionText = null;
	    try {
	    	appVersionText = (TextView) aboutDialog.findViewById(ResourceHelper.getId("appVersion_Text2"));
		} catch (ResourceHelper.ResourceNotFoundException e1) {
			e1.printStackTrace();
		}
	    String versionName;
	       try {
			String pkName = MainActivity.this.getPackageName();
			versionName = MainActivity.this.getPackageManager().getPackageInfo(pkName, 0).versionName;
		   } catch (PackageManager.NameNotFoundException e) {
			versionName = "?";
		   }
	    appVersionText.setText(versionName);
	    ImageView appIcon = null;
	    try {
	    	appIcon = (ImageView) aboutDialog.findViewById(ResourceHelper.getId("appIcon"));
		} catch (ResourceHelper.ResourceNotFoundException e1) {
			e1.printStackTrace();
		}
	    appIcon.setBackgroundResource(ResourceHelper.getMipmapId("mapof"));			   
	    appIcon.setOnClickListener(new  View.OnClickListener() {
	       @Override
	       public void onClick(View v) {	
	       }
	    });
	    
 	    Button exitButton = null;
	   try {
		exitButton = (Button) aboutDialog.findViewById(ResourceHelper.getId("btnExit"));
	    }  catch (ResourceHelper.ResourceNotFoundException e) {
		e.printStackTrace();
	   }	    
	   exitButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    aboutDialog.dismiss();
		  }
	    });       
	   
	  Button emailButton = null;	    
      Button rateButton = null;  
      try {
	    rateButton = (Button) aboutDialog.findViewById(ResourceHelper.getId("btnRate"));
	    emailButton = (Button) aboutDialog.findViewById(ResourceHelper.getId("btnEmail"));
	  } catch (ResourceHelper.ResourceNotFoundException e) {
	    e.printStackTrace();
	  }
		boolean networkEnabled = NetworkUtils.isOnline(this);
		if (!networkEnabled){
			rateButton.setEnabled(false);
			emailButton.setEnabled(false);	
		}
		rateButton.setVisibility(View.INVISIBLE);
		rateButton .setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			String appPackageName = null;
			try {
				appPackageName = getResources().getString(ResourceHelper.getStringId("app_package_name"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=" + appPackageName));		
				startActivity(intent);
			} catch (Exception e) {
				String insteadMarket = null;
				try {
						insteadMarket = getResources().getString(ResourceHelper.getStringId("app_package_name"));
				} catch (ResourceHelper.ResourceNotFoundException e1) {
						e1.printStackTrace();
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + insteadMarket));				   
				startActivity(intent);
			}
	      }
	     });
		    
		  emailButton.setOnClickListener(new View.OnClickListener() {	        
		    @Override
		    public void onClick(View v) { 
		    	String support = null;
		    	try {
					support = getResources().getString(ResourceHelper.getStringId("app_support"));
				} catch (ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
            	 Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
			        "mailto",support, null));
		         email.putExtra(Intent.EXTRA_SUBJECT, "");
		         startActivity(Intent.createChooser(email, "Complete action using"));		         	        
		    }
	      });	    	    
  	    aboutDialog.show();
	 }
	  
	 /**
	  * Releases each map position; onDestroy calls it after destroyMapViews.
	  */
	 protected void destroyPositions() {
		  for (MapViewPosition position : this.mapViewPositions) {
			  position.destroy();
		  }		 
	 }

  	/**
  	 * A cancelled result from a started activity, such as settings, finishes the app when no map
  	 * is left; RESULT_FIRST_USER reloads the activity.
  	 */
  	@SuppressLint("NewApi")
  	@Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        	Log.d("MainActivity", "onActivityResult("+requestCode+","+resultCode+","+data);
		    super.onActivityResult(requestCode, resultCode, data);
		    switch (resultCode) {
		    case RESULT_CANCELED:
		    	ArrayList<SearchResult> items = MapDataSource.listMaps(this.getMapDirectory(), TownMapApplication.getAppPackage());
		    	if ((items.size()==0)){
		    		finish();
		    	}
			break;
			case RESULT_FIRST_USER:
			    reloadActivity();
			    break;
		    }
	}

    /**
     * Empty on purpose of the shown code: titles set on the activity are ignored.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setTitle(CharSequence title) {
    }
    
    /**
     * The ad check is only true with a banner present and a landscape or portrait orientation;
     * only then are the buttons re-padded. The drawer toggle is told either way.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 
                    this.adView != null : newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && this.adView != null) {
             this.adjustControlPadding();
        }
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the screen in a fixed order: graphics factory, settings, layout, drawer, map view,
     * positions and layer managers, tile cache, GPS dialog, rate prompt, zoom buttons, billing,
     * then the banner unless ads are off.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		this.actionBar = this.getSupportActionBar();
		setupActionBar();
		// A launcher start while this task already has another activity finishes the new instance
		// so the existing task shows.
		if (!isTaskRoot()) { 
		    Intent intent = getIntent(); final String intentAction = intent.getAction();
		    if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) { finish(); }
		}
							
			// The mapsforge graphic factory must exist before any bitmap or layer is made.
			AndroidGraphicFactory.createInstance(this.getApplication());						
			this.screenDensity = this.getResources().getDisplayMetrics().density;
		 	this.favoriteStore = OfflineMapSettings.getInstance(this);							
			this.locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			try {
				this.setContentView(ResourceHelper.getLayoutId("activity_main"));
			} catch (ResourceHelper.ResourceNotFoundException e1) {
				e1.printStackTrace();
			}
    	if (this.drawerLayout == null) {
				try {
					this.drawerLayout = (DrawerLayout) this.findViewById(ResourceHelper.getId("drawer_layout"));
				} catch (ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
			}
    	
    	if (this.mainLayout == null) {
				try {
					this.mainLayout =(RelativeLayout) this.findViewById(ResourceHelper.getId("mainLayout"));
				} catch (ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
			}
	        this.drawerTitle = this.windowTitle = this.getTitle();
			try {
				this.drawerItemNames = this.getResources().getStringArray(ResourceHelper.getArrayId("nav_drawer_items"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
		    }
			try {
				this.drawerItemIcons =  this.getResources().obtainTypedArray(ResourceHelper.getArrayId("nav_drawer_icons"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
		    }
			try {
				this.drawerList = (ListView) this.findViewById(ResourceHelper.getId("list_slidermenu"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
	        }
		    this.drawerEntries = new ArrayList<DrawerItem>();
			// Rows 0..3 always exist; row 4, the purchase, is added only while ads are shown,
			// matching DrawerItemClickListener.
			this.drawerEntries.add(new DrawerItem(this.drawerItemNames[0], this.drawerItemIcons.getResourceId(0, -1)));
	        this.drawerEntries.add(new DrawerItem(this.drawerItemNames[1], this.drawerItemIcons.getResourceId(1, -1)));
	        this.drawerEntries.add(new DrawerItem(this.drawerItemNames[2], this.drawerItemIcons.getResourceId(2, -1)));
	        this.drawerEntries.add(new DrawerItem(this.drawerItemNames[3], this.drawerItemIcons.getResourceId(3, -1)));
	        if (!this.favoriteStore.adsDisabled){
			    this.drawerEntries.add(new DrawerItem(this.drawerItemNames[4], this.drawerItemIcons.getResourceId(4, -1)));
	        }
			// The typed array is released once the icon ids have been read.
			this.drawerItemIcons.recycle();
	        this.drawerList.setOnItemClickListener(new DrawerItemClickListener());
		    this.drawerAdapter = new DrawerAdapter(this.getApplicationContext(), this.drawerEntries);
	        this.drawerList.setAdapter(this.drawerAdapter);
			try {
				this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, ResourceHelper.getStringId("app_name"), ResourceHelper.getStringId("app_name")) {
					 @Override
					 public void onDrawerOpened(View drawerView) {
					 }
					 @Override
					 public void onDrawerClosed(View drawerView) {
					 }
				};
			} catch (ResourceHelper.ResourceNotFoundException e2) {
				e2.printStackTrace();
		    }
		    this.drawerLayout.setDrawerListener(this.drawerToggle);
		    this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			try {
				this.zoomInButton = (ImageView) this.findViewById(ResourceHelper.getId("zoomin"));
				this.zoomOutButton = (ImageView) this.findViewById(ResourceHelper.getId("zoomout"));
			} catch (ResourceHelper.ResourceNotFoundException e2) {
				e2.printStackTrace();
			}	

			try {
				this.mapView = (MapView) this.findViewById(ResourceHelper.getId("mapView"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			// setupMapView fills mapViews, which the two collect calls and createTileCache read,
			// so this order must stay.
			this.setupMapView();
		    this.collectMapViewPositions();
		    this.collectLayerManagers();

		    this.createTileCache();
			this.createGpsInfoDialog();
		    // The counter is raised on every create; once it passes 3, while the user has neither
		    // answered the rate prompt nor said they don't like the app, and only when online, the
		    // prompt shows. "Yes" leads to the rate dialog; "No" records the answer and opens a
		    // feedback email.
		    this.favoriteStore.runCount++;
		    // after a few launches ask once whether the user likes the app
		    if ((this.favoriteStore.runCount > 3) && !(this.favoriteStore.rememberRateUs || this.favoriteStore.notLikeThisApp) && (NetworkUtils.isOnline(this))) {		
				try {
					new AlertDialog.Builder(this)
					.setIcon(ResourceHelper.getMipmapId("mapof"))
					.setTitle(ResourceHelper.getStringId("app_name"))
					.setMessage(this.getResources().getString(ResourceHelper.getStringId("app_like")) +" "+ this.getResources().getString(ResourceHelper.getStringId("app_name"))+ "?")
					.setPositiveButton(this.getResources().getString(ResourceHelper.getStringId("dialog_yes")), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								new AlertDialog.Builder(MainActivity.this)
								.setIcon(ResourceHelper.getMipmapId("mapof"))
								.setTitle(ResourceHelper.getStringId("app_thankyou"))
								.setMessage(MainActivity.this.getResources().getString(ResourceHelper.getStringId("app_likemessage1"))+MainActivity.this.getResources().getString(ResourceHelper.getStringId("app_name")) + MainActivity.this.getResources().getString(ResourceHelper.getStringId("app_likemessage2")       
								))
								.setPositiveButton(ResourceHelper.getStringId("dialog_rate"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								  try {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("market://details?id="+MainActivity.this.getResources().getString(ResourceHelper.getStringId("app_package_name"))));
									startActivity(intent);
								  } catch (Exception e) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									try {
										intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+ MainActivity.this.getResources().getString(ResourceHelper.getStringId("app_package_name"))));
									} catch (ResourceHelper.ResourceNotFoundException e1) {
										e1.printStackTrace();
									}
									startActivity(intent);				        	 
								   }
								    favoriteStore.rememberRateUs = true;
							  	    favoriteStore.saveSettings(MainActivity.this);
								}})
								.setNeutralButton(ResourceHelper.getStringId("app_remindmelater"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}})
								.setNegativeButton(ResourceHelper.getStringId("app_nothanks"), new DialogInterface.OnClickListener() {	
								@Override
								public void onClick(DialogInterface dialog, int which) {
								    favoriteStore.rememberRateUs = true;
							  	    favoriteStore.saveSettings(MainActivity.this);				
								    }})
								.show();
							} catch (ResourceHelper.ResourceNotFoundException e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton(ResourceHelper.getStringId("dialog_no"), new DialogInterface.OnClickListener() {						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								favoriteStore.notLikeThisApp = true;						
								favoriteStore.saveSettings(MainActivity.this);
								Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
								 "mailto","feedback@contact.example", null));
								email.putExtra(Intent.EXTRA_SUBJECT, "");
								startActivity(Intent.createChooser(email, "Complete action using"));	
							}
							
					}).show();
				} catch (ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
			}
		    // Saves the raised counter even when no prompt shows.
		    this.favoriteStore.saveSettings(this);
					
			this.zoomInButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mapViewPositions.get(0).zoomIn();
				}
			    });
			zoomOutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    mapViewPositions.get(0).zoomOut();
				}
			    });		
			try {
				this.getResources().getString(ResourceHelper.getStringId("codedPublicKey"));
			} catch (ResourceHelper.ResourceNotFoundException e1) {
				e1.printStackTrace();
			}            
			DebugLog.log("MainActivity.onCreate", "Creating IAB helper");	
	 		this.setupBilling();
			// With ads off, create ends here and no banner is set up. When ad requests are
			// suppressed, a fixed toast text is shown first.
			boolean adRequestSuppressed = TownMapApplication.isAdRequestSuppressed();
			if (!adRequestSuppressed) {
				boolean adsDisabled = this.favoriteStore.adsDisabled;
				if (adsDisabled) {
					return;
				}
		    }else{
			    this.showToast("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			    if (this.favoriteStore.adsDisabled){
			        return;
			    }
		    }		
			this.setupOptional();		    
			this.setupUi();
		    this.setupAdBanner();	
    }
    
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
	return true;
    }

    /**
     * Releases the banner, closes the routing graph, purges the cache and then destroys the map
     * views and positions; exceptions in these steps are swallowed so super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }
    try {
			    if (this.graphHopper!=null) {
		    	this.graphHopper.close();
			    }
				this.graphHopper = null;
				this.purgeTileCache();
				// Views first: a zoom animation cut short by destroyPositions keeps the map's drawing thread from ever releasing its frame, and MapView.destroy waits for that frame.
				this.destroyMapViews();
				this.destroyPositions();
				AndroidResourceBitmap.clearResourceBitmaps();
		}catch (Exception e){}
	    System.out.println("onDestroy() called");
	    super.onDestroy();
    }

    /**
     * Back and Home both finish the activity before the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    	    boolean adsDisabled = this.favoriteStore.adsDisabled;
	        finish();
    	} else if (keyCode == KeyEvent.KEYCODE_HOME) {
	        finish();
	    }	

	return super.onKeyDown(keyCode, event);
    }

    /**
     * The drawer toggle gets the menu item first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	if (this.drawerToggle.onOptionsItemSelected(item)) {
	   return true;
	} 
	return super.onOptionsItemSelected(item);
    }

    /**
     * Stops measuring and the follow layer, saves the position and map kind for loadMap, removes
     * both location listeners and pauses the banner.
     */
    @Override
    protected void onPause() {
    	 clearMeasurement();
    	 if (followMarker != null) {
         	followMarker.stopUpdates();    	
         	followMarker = null;    	
	    }
  		 if (this.mapViewPositions != null && this.mapViewPositions.get(0) != null && currentMap != null) {
	           this.savedMapPosition = mapViewPositions.get(0).getMapPosition();
	   	       this.savedMapId =currentMap.kind;
		}   		 
    	 if (this.gpsStatusManager != null) {
            this.gpsStatusManager.removeGpsStatusListener(this.gpsListener);
            this.gpsStatusManager.removeUpdates(this.gpsListener);
           this.gpsStatusManager = null;
    	 }
    	 if (this.locationManager != null) {
    		this.locationManager.removeUpdates(this.gpsLocationListener);
    	 }
	    if (this.adView != null) {
	        this.adView.pause();
	    }
	    super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
	   super.onPostCreate(savedInstanceState);
	   this.drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	  return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
          super.onRestart();
    }
   
    /**
     * Resumes the banner and the follow layer, registers location updates on the existing
     * providers and, when a GPS provider exists, registers a new GpsListener for status and fixes.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	if (this.adView != null) {
	      this.adView.resume();
	    }
	    if (followMarker != null) { 	    	
    	   this.followMarker.enable(true);
        }
	   if (this.locationManager.getProvider(LocationManager.NETWORK_PROVIDER)!=null){
         this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, this.gpsLocationListener);
	   }	
		
	   if (this.locationManager.getProvider(LocationManager.GPS_PROVIDER)!=null){
         this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this.gpsLocationListener);
         
		}
	    if (this.locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
			this.gpsStatusManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			this.gpsListener = new GpsListener();
	        this.gpsStatusManager.addGpsStatusListener(this.gpsListener); 
	        this.gpsStatusManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this.gpsListener);
		}
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
    }

    /**
     * Paired with onStop's clearLayers: every start rebuilds the map from scratch.
     */
    @Override
    protected void onStart() {
    	super.onStart();
	    this.loadMap();
    }
	
    @Override
    protected void onStop() {
    	super.onStop();
    	this.clearLayers();
    }

    /**
     * Opens the navigation drawer from the left edge.
     */
    public void openDrawerPanel(View v) {
    	this.drawerLayout.openDrawer(Gravity.LEFT);
    }
	
    /**
     * With no favourites, shows a notice. Otherwise shows a filterable list over a copy in
     * filteredFavorites: a tap moves the map to the favourite at zoom 19, a long press asks to
     * delete it. The item listeners index into filteredFavorites, so it and the adapter are
     * rebuilt together.
     */
    protected void showFavoritesDialog() {
	   String favsDialogTitle = null;
	   String favsDialogBody = null;
	   String favsDialogYes =null;
	   try {
		  favoritesList = this.favoriteStore.getFavorites(this, currentMap.kind);
	      if (favoritesList == null || favoritesList.size() == 0) {
	    	try {
				favsDialogTitle = getResources().getString(ResourceHelper.getStringId("mp_favorites"));
				favsDialogBody = getResources().getString(ResourceHelper.getStringId("mp_nofavorites"));
				favsDialogYes = getResources().getString(ResourceHelper.getStringId("dialog_yes"));
	    	} catch (ResourceHelper.ResourceNotFoundException e) {
	    		e.printStackTrace();
	    	}
			new AlertDialog.Builder(this)
			.setIcon(getResources().getIdentifier("smartmaps", "drawable", getPackageName()))
			.setTitle(favsDialogTitle).setMessage(favsDialogBody)
			.setPositiveButton(favsDialogYes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
               		}
             })
	         .show();
		}else{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  try {
				final EditText searchBox = new EditText(this);
				int customStyleId = 0;
				try {
					customStyleId = ResourceHelper.getAttrId("customListViewStyle");
				} catch (ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
				final ListView favoritesListView = new ListView(this, null, customStyleId);
				try {
			    	searchBox.setHint(getResources().getString(ResourceHelper.getStringId("mp_searchfavorites")));
			        searchBox.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableId("discoverseed_larg1"), 0, 0, 0);
			      } catch (ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
		         }				
				if (filteredFavorites != null) {
					filteredFavorites.clear();
					filteredFavorites.trimToSize();
					filteredFavorites = null;
				}
				filteredFavorites = new ArrayList<Poi>();
				for(int i=0; i < favoritesList.size(); i++){
					filteredFavorites.add(favoritesList.get(i));
			 }
				
			 LinearLayout fullLayout = new LinearLayout(this);
       		 fullLayout.setOrientation(LinearLayout.VERTICAL);
       		 fullLayout.addView(searchBox);
       		 fullLayout.addView(favoritesListView);
       		 builder.setView(fullLayout);
			  
			 final FavoritesAdapter adapter = new FavoritesAdapter(this, filteredFavorites);  
		     favoritesListView.setAdapter(adapter);
		     favoritesListView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
                   @Override
                   public boolean onItemLongClick(android.widget.AdapterView<?> parent, View v, final int position, long itemId) {
                	   String warningTitle = null;
                	   String deleteMessage = null;
                	   String yesText = null;
                	   String noText = null;
                	   try {
			        	 warningTitle =getResources().getString(ResourceHelper.getStringId("warning"));
						 deleteMessage  = getResources().getString(ResourceHelper.getStringId("mp_suredeletefavorites"));
						 yesText = getResources().getString(ResourceHelper.getStringId("dialog_yes"));
						 noText = getResources().getString(ResourceHelper.getStringId("dialog_no"));
					 } catch (ResourceHelper.ResourceNotFoundException e1) {
						e1.printStackTrace();
				    }
				     new AlertDialog.Builder(MainActivity.this)
								.setIcon(MainActivity.this.getResources().getIdentifier("smartmaps", "drawable", MainActivity.this.getPackageName()))
								.setTitle(warningTitle)
								.setMessage(deleteMessage)
                                 .setPositiveButton(
                                         yesText,
                                         new DialogInterface.OnClickListener() {
                                             @Override
                                             public void onClick(
                                                     DialogInterface dialog, int which) {
								                 // Removes every marker at the favourite's
								                 // coordinates from each layer manager, deletes the
								                 // stored entry, then reloads the list from the store
								                 // and rebuilds the adapter.
								                 final Poi selectedFav = filteredFavorites.get(position);
												 for (LayerManager layerManager : layerManagers) {
										   		    for (Layer layer : layerManager.getLayers()) {
										   			  if (layer instanceof Marker) {
										   				 LatLong geoPoint = ((Marker) layer).getPosition();
                                                         boolean isEqual = geoPoint.latitude == selectedFav.getLatitude();
                                                         boolean isEquallon = geoPoint.longitude == selectedFav.getLongitude();
										   				 if (isEqual && isEquallon) {
										   					 layerManager.getLayers().remove(layer);
				                                         }
									   			      } 
												 
											       }
												}
												favoriteStore.removeFavorite(MainActivity.this,selectedFav, currentMap.kind);
											   	  if (filteredFavorites != null) {
														filteredFavorites.clear();
														filteredFavorites.trimToSize();
														filteredFavorites = null;
													}
											   	  	filteredFavorites = new ArrayList<Poi>();
												    List<Poi> newfavoritesList = favoriteStore.getFavorites(MainActivity.this, currentMap.kind);										    		
												    favoritesList = newfavoritesList;
													for(int i=0; i < newfavoritesList.size(); i++){
														filteredFavorites.add(newfavoritesList.get(i));
												 }													
													final FavoritesAdapter adapter = new FavoritesAdapter(MainActivity.this, filteredFavorites);  
												    favoritesListView.setAdapter(adapter);		
                                             }
                                         })
                                .setNegativeButton(
                                          noText,
                                          new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(
                                                      DialogInterface dialog,
                                                      int which) {
                                              }
                                          }).show();
                           return true;
                    } 
              }); 
	
		  favoritesListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                     @Override
                     public void onItemClick(android.widget.AdapterView<?> parent, View v, int position, long id) {
		        		    favoritesDialog.dismiss();
					      	Poi poi = filteredFavorites.get(position);
					        MapPosition mapPosition = new MapPosition(new LatLong(poi.getLatitude(), poi.getLongitude()), (byte) 19);
		        	        mapView.getModel().mapViewPosition.setMapPosition(mapPosition);																   
							// Recentring is turned off so the map stays on the favourite instead
							// of jumping back to the user.
							if (followMarker != null) {  
								followMarker.setRecenter(false);
							}
                     }
		         });

		 searchBox.addTextChangedListener(new TextWatcher(){
	            @Override
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
	                searchBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	                // Matching is case-insensitive on the trimmed text: "PARK" finds "Old park".
	                // Titles shorter than the typed text are skipped; both branches apply the same
	                // test.
	                searchLength = searchBox.getText().length();
	                filteredFavorites.clear();
	                String query = searchBox.getText().toString().trim().toLowerCase();
	    
				   for(int j=0; j < favoritesList.size(); j++){
						 if (searchLength <= favoritesList.get(j).getTitle().length()){
						    if (searchBox.getText().toString().length()>=2) {
						    if(favoritesList.get(j).getTitle().toLowerCase().contains(query)){
							    filteredFavorites.add(favoritesList.get(j)); 
						    }
						   }else{
							    if(favoritesList.get(j).getTitle().toLowerCase().contains(query)){
								    filteredFavorites.add(favoritesList.get(j)); 
							   }
						   }
						}
				  }
	
				  final FavoritesAdapter adapter = new FavoritesAdapter(MainActivity.this, filteredFavorites);  
					favoritesListView.setAdapter(adapter);
				}
	            @Override
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	            }
	            @Override
	            public void afterTextChanged(Editable s) {
	            }
		 });
		 String cancelBtn = null;
		 try {
				cancelBtn = getResources().getString(ResourceHelper.getStringId("cancel"));
		 }  catch (ResourceHelper.ResourceNotFoundException e) {
			    e.printStackTrace();
		 }
			    builder.setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();				
				}
		    });		    
		} catch (Exception e) {
		}
			
		   // Stored so the item listener can dismiss it.
		   favoritesDialog = builder.show();
		}
       } catch (Exception e) {			
	  }		   
    }
    
    /**
     * Destroys each map view and then stops forwarding position changes to onZoomChanged.
     */
    protected void destroyMapViews() {
		for (MapView map : mapViews) {
		    map.destroy();
		}
		this.positionObserver.removeObserver();
    }
	  
    /**
     * The dialog is created in onCreate; it is rebuilt here only when missing.
     */
    protected void showGpsInfoDialog() {
	if (gpsInfoDialog == null) {
	    this.createGpsInfoDialog();
	}
	this.gpsInfoDialog.show();		
    }

    /**
     * Opens the street or POI search: SearchOptionListener shows the address dialog or the POI
     * kinds.
     */
    public void runSearch(View v) {
		// No map loaded means nothing to search.
		if (mapCount == 0) {
		    return;
		}
		if (this.followMarker != null) {
			this.followMarker.setRecenter(false);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] texts = {
			    getResources().getString(getResources().getIdentifier(
				    "SearchStreet", "string", getPackageName())),
			    getResources().getString(getResources().getIdentifier(
				    "SearchPOI", "string", getPackageName())) };

        // Resources looked up by name; a name that is not found gives id 0.
        Integer[] icons = {getResources().getIdentifier("btn_search", "drawable", getPackageName()),
				getResources().getIdentifier("btn_point", "drawable", getPackageName()) };

		IconArrayAdapter itemAdapter = new IconArrayAdapter(this, texts,icons);
	    try {
			builder.setTitle(MainActivity.this.getResources().getString(ResourceHelper.getStringId("Search")));				
		 } catch (ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
		 }
        builder.setAdapter(itemAdapter, new SearchOptionListener(this, texts));
        builder.show();
	  }

    /**
     * Shares the current location text; with no location yet, buildLocationMessage throws and the
     * catch-all ends the call quietly.
     */
    public void showDialog(View v) {
	        try {
	        	try {
					shareText(getResources().getString(ResourceHelper.getStringId("SendSimpleEmail")),buildLocationMessage());
				} catch (ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
	    }catch (Exception e) {		
        }
    }
	  
    /**
     * Called on each loadMap so tiles of the previous map or settings are not reused.
     */
    protected void purgeTileCache() {
        this.tileCache.purge();
	}
	
	/**
	 * The map file is looked up directly inside the download folder.
	 */
	protected File getMapFile(String kind) {
	    return new File(this.getMapDirectory(), kind);
	}
	
    /**
     * Opens the preferences screen; its results come back through onActivityResult.
     */
    protected void openSettings() {
       this.startActivity(new Intent(this, QuickPrefsActivity.class));
    }

    /**
     * The folder is the stored download path; a null path becomes the string "null".
     */
    final public File getMapDirectory() {
		if (this.favoriteStore == null) {
		    this.favoriteStore = OfflineMapSettings.getInstance(this);
		}
        this.mapDirPath = String.valueOf(this.favoriteStore.downloadPath);
        return new File(this.mapDirPath);
    }

    /**
     * Used as the tile cache name.
     */
    protected String getSimpleClassName() {
	   return this.getClass().getSimpleName();
    }

    /**
     * Text scale for the tile cache; fixed at 1.
     */
    protected float getTextScale() {
	   return 1f;
    }

    /**
     * Uses the theme file from the app's assets, and the built-in theme when loading it throws.
     */
    protected XmlRenderTheme createRenderTheme() {
		try {
		    return new AssetsRenderTheme(this, "",
		    "renderthemes/osmarender.xml", null);
		} catch (Exception e) {
		    return InternalRenderTheme.OSMARENDER;
		}
	}

    /**
     * Owner of the address dialog's helpers (pickers, reset, cancel, to-map): SearchOptionListener.
     */
    static abstract class AddressSearchDialog {
        final MainActivity activity;

        AddressSearchDialog(MainActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * After the map layer was swapped to another map, its favourites are shown.
     */
    void onMapChanged() {
        refreshFavoriteMarkers();
    }

    /**
     * Item 0 opens SearchStreet and item 1 opens POISearch; other indexes do nothing. Neither
     * activity is in the app (named by string so this unused menu compiles); runSearch uses
     * SearchOptionListener instead.
     */
    private class SearchMenuClickListener implements DialogInterface.OnClickListener {
        private String[] menuArray;
        MainActivity activity;
        
        public SearchMenuClickListener(MainActivity activity, String[] s) {
            this.activity = activity;
            menuArray = s;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent myIntent = null;
            switch (which) {
	            case 0:
	                myIntent = new Intent().setClassName(this.activity, "org.prirerel.mapyourtown.SearchStreet");
	                this.activity.startActivityForResult(myIntent, 0);
	                break;
	            case 1:
	                myIntent = new Intent().setClassName(this.activity, "org.prirerel.mapyourtown.POISearch");
	                this.activity.startActivityForResult(myIntent, 0);
	                break;
            }
        }
   }
}
