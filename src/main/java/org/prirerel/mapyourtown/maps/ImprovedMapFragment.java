/*
 * Shows an offline vector map from the first map file in the configured download directory. On top
 * of it sit location tracking, stored favorites, tap-by-tap distance measuring and two-step
 * point-to-point routing. onAttach captures the host activity, display density and listener, and
 * onCreateView wires the buttons and navigation drawer. onActivityCreated registers the one map
 * view, puts its position model and layer manager at index 0 of the shared lists, and builds the
 * tile cache. Each onStart runs loadMapData, which rebuilds every layer that onStop destroyed and
 * starts loading the routing graph in the background. Long presses on the map drive
 * showRouteDialog and calculateRoute, plain taps drive onMapTap, and favorites are read and
 * written through OfflineMapSettings, keyed by the current map's kind.
 */
package org.prirerel.mapyourtown.maps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import adapters.IconListAdapter;

import com.google.android.gms.ads.AdView;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.PathWrapper;
import com.graphhopper.util.GPXEntry;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;

import app.geosearch.FavoritesAdapter;
import app.geosearch.MapDataSource;
import app.geosearch.OfflineMapSettings;
import app.geosearch.OverlayBubble;
import app.geosearch.PermissionHelper;
import app.geosearch.Poi;
import app.geosearch.SearchResult;

import drawer.DrawerAdapter;
import drawer.DrawerItem;

import java.io.File;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.prirerel.mapyourtown.QuickPrefsActivity;
import org.prirerel.mapyourtown.TownMapApplication;
import org.prirerel.views.STextView;
import org.prirerel.views.SmartProgressBar;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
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
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;

import resources.ResourceHelper;
import routing.VehicleProfile;
import tasks.BackgroundTask;
import location.overlay.LocationOverlay;
import util.NetworkUtils;
import util.DebugLog;

/**
 * A fragment that displays a mapsforge map with favorites, distance measuring and routing.
 */
public class ImprovedMapFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {
    /**
     * Log tag used when calculateRoute reports a failed route. Its value is the fully qualified
     * class name.
     */
    public static final String TAG = ImprovedMapFragment.class.getName();

    /* UI elements */
    private MapView mapView;
    /**
     * Built in loadMapData (and in ActivateMyPlace when no overlay exists yet) from the
     * follow_cursor drawable and passed to each LocationOverlay created here. When it cannot be
     * built, loadMapData returns before any map layer is added.
     */
    private Bitmap followCursorBitmap;
    /**
     * Looked up in onCreateView. showProgress and hideProgress check it for null because that
     * lookup sits inside a try that can end early when a resource id lookup throws.
     */
    private SmartProgressBar progressBar;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    /**
     * Drawer labels and icons are read in onCreateView. drawerEntries gets entries 0 to 3 and,
     * unless ads are disabled, entry 4. Its positions are exactly the cases
     * DrawerItemClickListener switches on.
     */
    private String[] drawerItems;
    private TypedArray drawerIcons;
    private ArrayList<DrawerItem> drawerEntries;
    private DrawerAdapter drawerAdapter;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Found in onCreateView. measureButton and measureClearButton swap visibility while a
     * measurement runs. infoButton, which shares the current location, is visible only while
     * hasGoodFix returns true.
     */
    private ImageButton searchButton, myPlaceButton, measureButton, measureClearButton, infoButton;
    private ImageView zoomSlider, zoomInButton, zoomOutButton;
    /**
     * gpsDialog is built once by initGpsDialog and then reused. aboutDialog is rebuilt on every
     * showAboutDialog call, so the version name and the online state are read afresh each time.
     */
    private Dialog aboutDialog, gpsDialog;
    /**
     * Text fields inside the GPS dialog layout, null until initGpsDialog has run. showGpsInfo
     * writes into them and swallows any exception, so a null field there only stops that one
     * update.
     */
    private TextView latitudeText, longitudeText, speedText,
            qualityText, satsTotalText, satsUsedText;
    /**
     * Exit button of the GPS dialog. showAboutDialog declares a local variable with the same name
     * for its own exit button, so this field is not touched there.
     */
    Button exitButton;
    /**
     * Every use checks it for null before pausing, resuming, destroying or hiding it while the
     * drawer is open.
     */
    private AdView adView = null;

    /* System elements */
    private BaseActivity baseActivity;
    /**
     * The same host object as baseActivity, stored in onAttach. It is the context for views,
     * dialogs, preferences and system services throughout the fragment.
     */
    private Activity activity;
    /**
     * Partial wake lock taken in loadMapData while the is_keepscreenon preference holds. onStop,
     * onDestroy and a later load with the preference off release it and set it back to null, so it
     * is released once per acquire.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Display density from onAttach. Route stroke width, arrow size and arrow spacing are
     * multiplied by it, so at density 2 the route line is 16 px wide and arrows repeat every 64
     * px.
     */
    private float density;
    /**
     * Default shared preferences, assigned in loadMapData and again in showRouteDialog. onMapTap
     * and calculateRoute read it without a null check, so both depend on a load having reached
     * that assignment.
     */
    protected SharedPreferences preferences;
    /**
     * OfflineMapSettings instance, fetched lazily at each entry point that may run first. It
     * supplies the download path, favorites per map kind, the run counter, the rating flags and
     * the ad flag.
     */
    private OfflineMapSettings settings;
    /**
     * The host activity seen through the callback interface. onAttach rethrows a readable
     * ClassCastException when the host does not implement it.
     */
    private MapFragmentListener listener;
    private final byte requestCodeLocation = 122;
    /**
     * Request code passed to startActivityForResult when showSettingsPrompt opens this app's
     * system settings page.
     */
    private final byte requestCodeSettings = 123;

    /* Measurement */
    List<LatLong> measurePoints = null;
    /**
     * measurePoints holds the taps made while measuring, in order, and is null until the first
     * tap. measureLine is the polyline through all of them and is rebuilt on each new tap.
     */
    Polyline measureLine = null;
    /**
     * Running sum in meters of the legs between consecutive points of measurePoints. The label
     * converts it into the chosen unit.
     */
    double measureDistance = 0;
    Marker measureLabel = null;
    /**
     * measureLabel sits at the newest tap and shows the total. measurePin marks the first tap.
     */
    Marker measurePin = null;
    /**
     * Toggled by ActivateMeasure. onMapTap ignores every tap while it is false.
     */
    boolean measuring = false;

    /**
     * Callbacks the host implements. The search button uses them to hand over the current map and
     * the view positions and to bring the search tab forward.
     */
    public interface MapFragmentListener {
        void onMapSelected(SearchResult currentMap);
        void showSearchTab();
        void refreshPoiSearch();
        void refreshAddressSearch();

        /**
         * Receives the fragment's own mapViewPositions list object.
         */
        void setPositions(ArrayList<IMapViewPosition> mapViewPositions);
    }

    /* Map state */
    private int mapCount = 0;
    /**
     * Holds the single opened map file and is rebuilt on every load.
     */
    private MultiMapDataStore dataStore;
    /**
     * Rendering layer for the current map. createRenderLayer builds it so that its long presses
     * open the route dialog and its taps go to onMapTap.
     */
    protected TileRendererLayer mapLayer;
    /**
     * Map file opened for the first listed map. ActivateMyPlace reads its info when the user is
     * outside the map.
     */
    MapFile mapFile;
    private String mapDirPath;
    /**
     * Created once in onActivityCreated. It is purged at each load, so tiles drawn with an earlier
     * language or text scale are rendered again, and once more in onDestroy.
     */
    protected TileCache tileCache;
    /**
     * Reports every position change to onZoomChanged. destroyMapViews removes it.
     */
    private MapViewPositionObserver positionObserver;
    /**
     * Counts taps on the icon in the about dialog.
     */
    public int clickCount = 0;

    /* Map layer sets */
    protected ArrayList<LayerManager> layerManagers = new ArrayList<>();
    /**
     * The three lists are filled in onActivityCreated in the order of mapViews. setupMapView adds
     * only mapView, so index 0 in each of them refers to that view's position model and layer
     * manager.
     */
    protected ArrayList<IMapViewPosition> mapViewPositions = new ArrayList<>();
    protected ArrayList<MapView> mapViews = new ArrayList<>();

    /* Selected search results and map listing */
    private SearchResult regionMap = null, cityMap = null, placeMap = null;
    /**
     * Last search selection, stored by showSearchResult.
     */
    private SearchResult selectedMap = null;
    /**
     * The first map returned by listMaps at load time, replaced by a search selection of a
     * different kind. Its kind keys favorites storage and POI lookups.
     */
    protected SearchResult currentMap = null;

    /* User location support */
    private LocationOverlay locationOverlay;
    /**
     * Last non-null location from onLocationChanged. It drives hasGoodFix, the shared location
     * text, the default route start and the distance check when a favorite is tapped.
     */
    private Location lastLocation;
    /**
     * Latest coordinates. A latitude of exactly 0 counts as an unknown position in loadMapData and
     * ActivateMyPlace, and onLocationChanged sets both values to 0 when given null.
     */
    private double myLatitude, myLongitude;

    /**
     * The list object shown by the favorites ListView. Filtering and deletion rebuild it from
     * favoriteItems.
     */
    private ArrayList<Poi> favoriteList;

    /* Favorites management */
    private Dialog favoritesDialog = null;
    /**
     * Bubble added by showPlaceMarker. The buttons of its own dialog remove it.
     */
    private Marker placeMarker;
    /**
     * Full favorites list of the current map, which the search filter copies from.
     */
    private List<Poi> favoriteItems;
    /**
     * Set when a favorite marker is tapped and read later by that marker's dialog buttons. Those
     * buttons therefore act on the favorite found at tap time.
     */
    private Poi selectedFavorite;

    /**
     * The tapped favorite marker. Saving an edit removes it and adds a fresh one.
     */
    private Marker selectedFavoriteMarker;
    /**
     * Scratch field for the latest bubble or icon bitmap. mapsforge bitmaps are reference counted,
     * and each creator raises the count before handing the bitmap to a Marker.
     */
    private Bitmap tempBitmap;
    /**
     * Length of the favorites search text at its last change.
     */
    private int searchLength = 0;

    /**
     * Set by startGraphLoad's background task only after a successful load. calculateRoute routes
     * on it and onDestroy closes it.
     */
    private GraphHopper graphHopper = null;
    /**
     * Becomes true after the first successful graph load. Until then showRouteDialog refuses to
     * take a destination.
     */
    private boolean graphReady = false;

    /**
     * The open turn-instruction bubble. Only one is kept: it is removed before a new bubble is
     * shown and on any long press on the map.
     */
    Marker tapMarker = null;
    /**
     * Set in onPause. The next loadMapData restores the view to it only when savedMapId matches
     * the loaded map's kind, then clears it. While it is set, the load skips its own centering on
     * the user or the map.
     */
    private MapPosition savedPosition;
    private String savedMapId;

    /**
     * Called only from the graph task's onPostExecute, which runs on the main thread.
     */
    private void markGraphReady() {
        graphReady = true;
    }

    /**
     * Needs at least one enabled provider and a last location whose accuracy is above 0 and at
     * most 50 m. A reading of 35 m gives true and 80 m gives false. A reading of 0, which Location
     * reports when it carries no accuracy, also gives false.
     */
    private boolean hasGoodFix() {
        if (! (locationOverlay.isGpsEnabled() ||
                locationOverlay.isNetworkEnabled())) {
            return false;
        }
        if (lastLocation != null &&
                lastLocation.getAccuracy() != 0 &&
                lastLocation.getAccuracy() <= 50) {
            return true;
        }

        return false;
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout. The null checks cover a
     * view lookup that failed in onCreateView.
     */
    private void updateGpsButton() {
        if (hasGoodFix()) {
            if (infoButton != null) {
                infoButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (infoButton != null) {
                infoButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Provide an arrow shaped mask from a polygon.
    static Path createArrowPath(float width, float height) {
        // OFFSET_X and OFFSET_Y shift every point and both are 0. The arrow's back edge therefore
        // lies on the path and its tip points along positive x, the direction
        // PathDashPathEffect.Style.ROTATE turns to follow the line.
        final float OFFSET_X = 0;
        final float OFFSET_Y = 0;
        Path shape = new Path();

        // The points in order are upper back corner, tip, lower back corner and tail notch. For
        // width 16 and height 12 they are (0,-6), (16,0), (0,6) and (3,0), which gives a dart with
        // a notched tail.
        float pointsX[] = { 0, width, 0, height / 4 };
        float pointsY[] = { -height/2, 0, height/2, 0 };

        shape.moveTo(pointsX[0] + OFFSET_X, pointsY[0] + OFFSET_Y);

        for (int i = 1; i < pointsX.length; i++) {
            shape.lineTo(pointsX[i] + OFFSET_X, pointsY[i] + OFFSET_Y);
        }
        // close joins the notch back to the first corner, so the arrow is a filled closed shape.
        shape.close();

        return shape;
    }

    /**
     * Endpoints for the two-step route dialog: routeStart is set first and routeEnd second. A
     * successful route clears both, so the next route choice starts over.
     */
    protected LatLong routeStart = null, routeEnd = null;
    /**
     * Route layers are kept in fields so clearRouteMarkers can remove them and updateRouteOverlays
     * can add them back after loadMapData clears every layer. clearRouteMarkers removes them from
     * the map without nulling the fields.
     */
    Marker startMarker;
    Marker destinationMarker;
    Polyline routeLine;
    Polyline dashedRoute;
    Marker waitMarker;
    ArrayList<Marker> turnMarkers;
    /**
     * Last successful route. updateRouteOverlays rebuilds the turn markers from it.
     */
    PathWrapper lastPath;
    /**
     * The skip box inside the route disclaimer. Checking it and pressing Ok stores
     * dont_warning_routingmessage as false.
     */
    CheckBox skipCheckBox = null;
    /**
     * Reset to CAR for each route request, then changed by the route_profile preference. Its key
     * is the vehicle name handed to GraphHopper.
     */
    VehicleProfile routeProfile = VehicleProfile.CAR;

    /**
     * Drawable ids resolved when the route entry is picked. A value of 0 means no lookup has
     * succeeded yet, and the matching marker is then not drawn.
     */
    int endIconRes = 0;
    int startIconRes = 0;
    int waitIconRes = 0;

    /**
     * Returns an icon whose Integer tag is the chosen color level from 1 to 8, starting at 1 for
     * blue. Tapping it opens a two-row palette; each swatch sets the icon's image and tag, then
     * closes the palette. Callers read the tag as the level they store and pass to
     * createFavoriteMarker.
     */
    private ImageView createFavoriteIcon() {
        final ImageView favoriteIcon = new ImageView( activity );
        try {
            favoriteIcon.setImageResource(ResourceHelper.getDrawableId("fav_blue"));
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        favoriteIcon.setClickable(true);
        favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //create favorite color selection dialog
                final Dialog dialog;
                // On Lollipop and later the palette uses the light material alert theme. Older
                // systems get the default dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog = new Dialog(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    dialog = new Dialog(activity);
                }
                // Outer vertical layout holding two centered rows of four swatches each.
                final LinearLayout ll = new LinearLayout(activity);
                ll.setOrientation(LinearLayout.VERTICAL);
                final LinearLayout ll1 = new LinearLayout(activity);
                ll1.setOrientation(LinearLayout.HORIZONTAL);
                ll1.setGravity(Gravity.CENTER);
                ll1.setPadding(10, 10, 10, 10);
                final ImageView c_blue = new ImageView(activity);
                // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the weight of 1.0
                // splits each row's width equally among its four swatches.
                c_blue.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                try {
                    // Swatches show the _pr drawables, while the chosen icon shows the plain
                    // drawable of the same color.
                    c_blue.setImageResource(ResourceHelper.getDrawableId("fav_blue_pr"));
                } catch (ResourceHelper.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
                c_blue.setClickable(true);
                c_blue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            favoriteIcon.setImageResource(ResourceHelper.getDrawableId("fav_blue"));
                            // Tag numbers follow the palette order: blue 1, brown 2, green 3,
                            // orange 4, pink 5, purple 6, red 7, yellow 8. createFavoriteMarker
                            // and the favorite edit dialog map the same numbers back to colors.
                            favoriteIcon.setTag(1);
                            dialog.dismiss();
                        } catch (ResourceHelper.ResourceNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                final ImageView c_brown = new ImageView(activity);
                try {
                    c_brown.setImageResource(ResourceHelper.getDrawableId("fav_brown_pr"));
                } catch (ResourceHelper.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
                c_brown.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                c_brown.setClickable(true);
                c_brown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            favoriteIcon.setImageResource(ResourceHelper.getDrawableId("fav_brown"));
                            // If the drawable lookup throws, both setTag and dismiss are skipped,
                            // so the palette stays open and the icon keeps its previous color.
                            favoriteIcon.setTag(2);
                            dialog.dismiss();
                        } catch (ResourceHelper.ResourceNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                final ImageView c_green = new ImageView(activity);
                c_green.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                try {
                    c_green.setImageResource(ResourceHelper.getDrawableId("fav_green_pr"));
                } catch (ResourceHelper.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
                c_green.setClickable(true);
                c_green.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            favoriteIcon.setImageResource(ResourceHelper.getDrawableId("fav_green"));
                            favoriteIcon.setTag(3);
                            dialog.dismiss();
                        } catch (ResourceHelper.ResourceNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                final ImageView c_orange = new ImageView(activity);
                c_orange.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                try {
                    c_orange.setImageResource(ResourceHelper.getDrawableId("fav_orange_pr"));
                } catch (ResourceHelper.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
                c_orange.setClickable(true);
                c_orange.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            favoriteIcon.setImageResource(ResourceHelper.getDrawableId("fav_orange"));
                            favoriteIcon.setTag(4);
                            dialog.dismiss();
                        } catch (ResourceHelper.ResourceNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // First row holds blue, brown, green and orange.
                ll1.addView(c_blue);
                ll1.addView(c_brown);
                ll1.addView(c_green);
                ll1.addView(c_orange);

                final LinearLayout ll2 = new LinearLayout(activity);
                ll2.setOrientation(LinearLayout.HORIZONTAL);
                ll2.setGravity(Gravity.CENTER);
                ll2.setPadding(10, 10, 10, 10);
                final ImageView c_pink = new ImageView(activity);
                c_pink.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                try {
                    c_pink.setImageResource(ResourceHelper.getDrawableId("fav_pink_pr"));
                } catch (ResourceHelper.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
                c_pink.setClickable(true);
                c_pink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            favoriteIcon.setImageResource(ResourceHelper.getDrawableId("fav_pink"));
                            favoriteIcon.setTag(5);
                            dialog.dismiss();
                        } catch (ResourceHelper.ResourceNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                final ImageView c_purple = new ImageView(activity);
                try {
                    c_purple.setImageResource(ResourceHelper.getDrawableId("fav_purple_pr"));
                } catch (ResourceHelper.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
                c_purple.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                c_purple.setClickable(true);
                c_purple.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            favoriteIcon.setImageResource(ResourceHelper.getDrawableId("fav_purple"));
                            favoriteIcon.setTag(6);
                            dialog.dismiss();
                        } catch (ResourceHelper.ResourceNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                final ImageView c_red = new ImageView(activity);
                c_red.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                try {
                    c_red.setImageResource(ResourceHelper.getDrawableId("fav_red_pr"));
                } catch (ResourceHelper.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
                c_red.setClickable(true);
                c_red.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            favoriteIcon.setImageResource(ResourceHelper.getDrawableId("fav_red"));
                            favoriteIcon.setTag(7);
                            dialog.dismiss();
                        } catch (ResourceHelper.ResourceNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                final ImageView c_yellow = new ImageView(activity);
                c_yellow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                        TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                try {
                    c_yellow.setImageResource(ResourceHelper.getDrawableId("fav_yellow_pr"));
                } catch (ResourceHelper.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
                c_yellow.setClickable(true);
                c_yellow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            favoriteIcon.setImageResource(ResourceHelper.getDrawableId("fav_yellow"));
                            favoriteIcon.setTag(8);
                            dialog.dismiss();
                        } catch (ResourceHelper.ResourceNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Second row holds pink, purple, red and yellow.
                ll2.addView(c_pink);
                ll2.addView(c_purple);
                ll2.addView(c_red);
                ll2.addView(c_yellow);
                try {
                    // If the string lookup fails, the palette is still shown, just without a
                    // title.
                    dialog.setTitle(getResources().getString(ResourceHelper.getStringId("fv_color")));
                } catch (ResourceHelper.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
                ll.addView(ll1);
                ll.addView(ll2);
                dialog.setContentView(ll);
                dialog.show();
            }
        });
        // Default level 1, so an icon the user never touches saves as blue.
        favoriteIcon.setTag( 1 );
        return favoriteIcon;
    }

    /**
     * Copies position, speed, status text and satellite counts from the overlay into the GPS
     * dialog. The broad catch also covers text views that are still null because initGpsDialog has
     * not run.
     */
    private void showGpsInfo() {
        //show GPS information
        try {
            if (locationOverlay != null) {
                double lat = locationOverlay.getLatitude();
                double lon = locationOverlay.getLongitude();
                // Speed is a whole number of km/h from the overlay, followed by the
                // gpsinfo_Speed_Meter unit string.
                int speed = locationOverlay.getSpeedKmh();

                // %.6f without an explicit locale uses the default one. For example, 48.1371549
                // shows as 48.137155, or as 48,137155 in locales with a decimal comma.
                latitudeText.setText(String.format("%.6f", lat));
                longitudeText.setText(String.format("%.6f", lon));
                try {
                    speedText.setText(speed + " " + getResources().getString(ResourceHelper.getStringId("gpsinfo_Speed_Meter")));
                } catch (ResourceHelper.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
                qualityText.setText(locationOverlay.getGpsStatusText());
                satsTotalText.setText(Integer.toString(locationOverlay.getSatelliteCount()));
                satsUsedText.setText(Integer.toString(locationOverlay.getUsedSatelliteCount()));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes every route layer from the first layer manager. The fields keep their objects, so a
     * later updateRouteOverlays can reuse their positions.
     */
    private void clearRouteMarkers() {
        //remove old routing markers
        if (startMarker != null)
            layerManagers.get(0).getLayers().remove(startMarker);
        if (destinationMarker != null)
            layerManagers.get(0).getLayers().remove(destinationMarker);
        if (dashedRoute != null)
            layerManagers.get(0).getLayers().remove(dashedRoute);
        if (routeLine != null)
            layerManagers.get(0).getLayers().remove(routeLine);
        if (turnMarkers != null) {
            for (int t=0; t < turnMarkers.size(); t++) {
                layerManagers.get(0).getLayers().remove(turnMarkers.get(t));
            }
        }

        if (waitMarker != null)
            layerManagers.get(0).getLayers().remove(waitMarker);
    }

    /**
     * Builds the share message from a heading, latitude and longitude with up to six decimals, an
     * OpenStreetMap map address for those coordinates at zoom 18, and a sent-by line with the app
     * name. It reads lastLocation without a check, so each caller catches the exception raised
     * when no location exists yet. A failed string lookup puts the text null in that place.
     */
    private String buildShareText() {
        String location = null;
        String sendBy = null;
        String appName = null;
        String latitudeLabel = null;
        String longitudeLabel = null;
        try {
            location = getResources().getString(ResourceHelper.getStringId("GetLocation1"));
            sendBy = getResources().getString(ResourceHelper.getStringId("sendBy"));
            appName = getResources().getString(ResourceHelper.getStringId("app_name"));
            latitudeLabel = getResources().getString(ResourceHelper.getStringId("gpsinfo_Latitude"));
            longitudeLabel = getResources().getString(ResourceHelper.getStringId("gpsinfo_Longitude"));
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        // "#.######" keeps at most six decimals and drops trailing zeros, so 12.5 prints as 12.5.
        // Replacing the comma with a dot keeps the coordinates usable in the map address under
        // decimal-comma locales.
        NumberFormat nf = new DecimalFormat("#.######");
        return location + " \n\n" +
                " " + latitudeLabel + " " + nf.format(lastLocation.getLatitude()).replace(",", ".") + "\n\n" +
                " " + longitudeLabel + " " + nf.format(lastLocation.getLongitude()).replace(",", ".") + "\n\n" +
                " http://www.openstreetmap.org/?mlat=" + nf.format(lastLocation.getLatitude()).replace(",", ".") + "&mlon=" + nf.format(lastLocation.getLongitude()).replace(",", ".") + "#map=18/" + nf.format(lastLocation.getLatitude()).replace(",", ".") + "/" + nf.format(lastLocation.getLongitude()).replace(",", ".") + "\n\n" +
                " " + sendBy + " " + appName;
    }

    /**
     * Offers two actions and picks one by comparing the chosen label with string resources. The
     * outsideLocation3 entry shares the current location through shareText; the outsideLocation4
     * entry centers the view with centerOnMap on this map's info.
     */
    private void showOutsideLocationDialog(final MapFileInfo mapFileInfo) throws ResourceHelper.ResourceNotFoundException {
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(activity);
        // Index 0 holds the share label and index 1 the centering label. The click handler
        // compares text, not index, to decide what to do.
        final String[] items = {
                getResources().getString(ResourceHelper.getStringId("outsideLocation3")),
                getResources().getString(ResourceHelper.getStringId("outsideLocation4"))};

        alertDlg.setTitle(getResources().getString(ResourceHelper.getStringId("outsideLocation1")));
        alertDlg.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {
                    if (items[which].equals(getResources().getString(ResourceHelper.getStringId("outsideLocation2")))) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=org.prirerel.smartmapsoffline"));
                            startActivity(intent);
                        } catch (Exception e) {
                            //In case of not Installed Google PlayStore
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.prirerel.smartmapsoffline"));
                            startActivity(intent);
                        }
                    }

                    if (items[which].equals(getResources().getString(ResourceHelper.getStringId("outsideLocation3")))) {
                        // Exceptions from buildShareText, such as having no location yet, are
                        // swallowed, so the dialog simply closes.
                        try {
                            shareText(getResources().getString(ResourceHelper.getStringId("SendSimpleEmail")), buildShareText());
                        } catch (ResourceHelper.ResourceNotFoundException e) {
                            e.printStackTrace();
                        } catch (Exception ex) {
                        }
                    }
                    if (items[which].equals(getResources().getString(ResourceHelper.getStringId("outsideLocation4")))) {
                        centerOnMap(mapFileInfo);
                    }
                } catch (ResourceHelper.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        alertDlg.show();
    }

    /**
     * Adds the route back after loadMapData cleared every layer, but only when a route line
     * exists. Start and destination markers are rebuilt at the old markers' positions with fresh
     * bitmaps, and turn markers are rebuilt from lastPath. mapView's layer manager and
     * layerManagers.get(0) are the same object, so everything lands in one layer stack.
     */
    private void updateRouteOverlays() {
        if (routeLine != null) {
            mapView.getLayerManager().getLayers().add(routeLine);
            mapView.getLayerManager().getLayers().add(dashedRoute);

            // startIconRes stays 0 until the route entry has been picked once, so no start marker
            // is rebuilt before that.
            if (startIconRes != 0 && startMarker != null) {
                layerManagers.get(0).getLayers().remove(startMarker);
                startMarker = createIconMarker(startMarker.getLatLong(), startIconRes);
                if (startMarker != null)
                    layerManagers.get(0).getLayers().add(startMarker);
            }
            if (endIconRes != 0 && destinationMarker != null) {
                layerManagers.get(0).getLayers().remove(destinationMarker);
                destinationMarker = createIconMarker(destinationMarker.getLatLong(), endIconRes);
                if (destinationMarker != null)
                    layerManagers.get(0).getLayers().add(destinationMarker);
            }
            // Old turn markers are removed before new ones are created, so the map never shows two
            // sets.
            if (turnMarkers != null) {
                for (int t=0; t < turnMarkers.size(); t++) {
                    layerManagers.get(0).getLayers().remove(turnMarkers.get(t));
                }
            }

            if (lastPath != null) {
                turnMarkers = createTurnMarkers(lastPath);
                if (turnMarkers.size() > 0) {
                    for (int t=0; t < turnMarkers.size(); t++) {
                        layerManagers.get(0).getLayers().add(turnMarkers.get(t));
                    }
                }
            }
        }
    }

    /**
     * Picks the first available of: the saved position, the single top city match for mapLanguage,
     * or the center of the map's bounding box, the last two at zoom 17. Any failure leaves the
     * view unchanged.
     */
    private void centerOnMap(MapFileInfo mapFileInfo) {
        try {
            if (savedPosition != null) {
                mapView.getModel().mapViewPosition.setMapPosition(savedPosition);
            } else {
                // findTopCities is queried with the map kind and mapLanguage, which loadMapData
                // copies from the language_map preference.
                ArrayList<SearchResult> linkedResults = MapDataSource.findTopCities(getMapDirectory(), currentMap.kind, baseActivity.mapLanguage);
                if (linkedResults.size() == 1) {
                    double centerLat = linkedResults.get(0).latitude;
                    double centerLong = linkedResults.get(0).longitude;
                    MapPosition lastPos = new MapPosition(new LatLong(centerLat, centerLong), (byte) 17);
                    mapView.getModel().mapViewPosition.setMapPosition(lastPos);
                } else {
                    // Center of the file's bounding box. A box from 48.0 to 48.2 latitude and 11.4
                    // to 11.8 longitude gives 48.1, 11.6.
                    MapPosition lastPos = new MapPosition(mapFileInfo.boundingBox.getCenterPoint(), (byte) 17);
                    mapView.getModel().mapViewPosition.setMapPosition(lastPos);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Zoom-in is enabled below 19 and zoom-out above 8. At zoom 19 only zoom-out works, at 8 only
     * zoom-in, and at 12 both. Disabled buttons show the pressed-looking images. This changes only
     * the buttons, not the map's own zoom limits.
     */
    private void updateZoomButtons(int zoomLevel) {
        boolean enableZoomIn = zoomLevel < 19;
        boolean enableZoomOut = zoomLevel > 8;
        zoomInButton.setEnabled(enableZoomIn);
        zoomOutButton.setEnabled(enableZoomOut);
        // The image follows the enabled state just set, so the two always agree.
        if (zoomInButton.isEnabled()) {
            try {
                zoomInButton.setImageResource(ResourceHelper.getDrawableId("zoom_plus_translucent"));
            } catch (ResourceHelper.ResourceNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                zoomInButton.setImageResource(ResourceHelper.getDrawableId("zoom_plus_pressed_translucent"));
            } catch (ResourceHelper.ResourceNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (zoomOutButton.isEnabled()) {
            try {
                zoomOutButton.setImageResource(ResourceHelper.getDrawableId("zoom_minus_translucent"));
            } catch (ResourceHelper.ResourceNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                zoomOutButton.setImageResource(ResourceHelper.getDrawableId("zoom_minus_pressed_translucent"));
            } catch (ResourceHelper.ResourceNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the drawable for color level imgId (1 to 8), with any other value drawn as blue. It
     * turns that drawable into a marker bitmap and wraps it in a Marker whose tap opens the edit
     * dialog for the favorite stored at that exact position. Returns null when the bitmap cannot
     * be made.
     */
    private Marker createFavoriteMarker(String title, LatLong location, int imgId) {

        final TextView textView = new TextView( activity );
        int iconResource = 1;
        try {
            String dr = "fav_blue";
            iconResource = ResourceHelper.getDrawableId("fav_blue");
            // Levels follow the palette order set by createFavoriteIcon.
            switch (imgId) {
                case 1:
                    dr = "fav_blue";
                    break;
                case 2:
                    dr = "fav_brown";
                    break;
                case 3:
                    dr = "fav_green";
                    break;
                case 4:
                    dr = "fav_orange";
                    break;
                case 5:
                    dr = "fav_pink";
                    break;
                case 6:
                    dr = "fav_purple";
                    break;
                case 7:
                    dr = "fav_red";
                    break;
                case 8:
                    dr = "fav_yellow";
                    break;
            }
            iconResource = ResourceHelper.getDrawableId(dr);
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        OverlayBubble.setBackground(textView, getResources().getDrawable(iconResource));

        tempBitmap = OverlayBubble.createBitmap(activity, textView);

        if (tempBitmap == null)
            return null;
        // mapsforge bitmaps are reference counted. This extra count is taken for the marker that
        // will draw the bitmap.
        tempBitmap.incrementRefCount();
        // A vertical offset of minus half the height lifts the bitmap, so its bottom edge sits on
        // the location like a pin.
        return new Marker(location, tempBitmap, 0, -tempBitmap.getHeight() / 2) {
            @Override
            public boolean onLongPress(LatLong location, Point viewPosition, Point tapPoint) {
                if (contains(viewPosition, tapPoint)) {
                    return true;
                }
                return false;
            }
            @Override
            public boolean onTap(LatLong location, Point viewPosition, Point tapPoint) {
                // Looks up the current map's favorites and opens the editor for the one whose
                // coordinates exactly equal this marker's. Exact double comparison matches because
                // the marker was built from those stored coordinates.
                if (contains(viewPosition, tapPoint)) {
                    List<Poi> favs = settings.getFavorites(activity, currentMap.kind);
                    if (favs != null && favs.size() > 0) {
                        for (int u = 0; u < favs.size(); u++) {
                            selectedFavorite = favs.get(u);
                            selectedFavoriteMarker = this;
                            if (this.getLatLong().latitude == selectedFavorite.getLatitude() && this.getLatLong().longitude == selectedFavorite.getLongitude()) {
                                try {
                                    String summary;
                                    if (lastLocation != null) {
                                        Format formatter = new DecimalFormat("#.##");
                                        // distance from current location only on opening dialog
                                        Double dist = MapDataSource.distanceMeters(
                                                lastLocation.getLatitude(),
                                                lastLocation.getLongitude(),
                                                this.getLatLong().latitude,
                                                this.getLatLong().longitude);
                                        summary = formatter.format(dist) +
                                                " " + getResources().getString(ResourceHelper.getStringId("l_meter_value")) +
                                                ", " + selectedFavorite.getTitle() +
                                                ", " + getResources().getString(ResourceHelper.getStringId("mp_added")) +
                                                ": " + selectedFavorite.getDate();
                                    } else
                                        summary = selectedFavorite.getTitle() +
                                                ", " + getResources().getString(ResourceHelper.getStringId("mp_added")) +
                                                ": " + selectedFavorite.getDate();
                                } catch (ResourceHelper.ResourceNotFoundException e) {
                                    e.printStackTrace();
                                }

                                // The icon starts blue with tag 1. A nonzero stored level sets
                                // both the image and the tag. An unknown level shows blue but
                                // keeps its own number as the tag, so saving keeps that level.
                                final ImageView colorIcon = createFavoriteIcon();
                                try {
                                    if (selectedFavorite.getLevel() != 0) {
                                        int imageRes;
                                        switch (selectedFavorite.getLevel()) {
                                            case 2:
                                                imageRes = ResourceHelper.getDrawableId("fav_brown");
                                                break;
                                            case 3:
                                                imageRes = ResourceHelper.getDrawableId("fav_green");
                                                break;
                                            case 4:
                                                imageRes = ResourceHelper.getDrawableId("fav_orange");
                                                break;
                                            case 5:
                                                imageRes = ResourceHelper.getDrawableId("fav_pink");
                                                break;
                                            case 6:
                                                imageRes = ResourceHelper.getDrawableId("fav_purple");
                                                break;
                                            case 7:
                                                imageRes = ResourceHelper.getDrawableId("fav_red");
                                                break;
                                            case 8:
                                                imageRes = ResourceHelper.getDrawableId("fav_yellow");
                                                break;
                                            default:
                                                imageRes = ResourceHelper.getDrawableId("fav_blue");
                                                break;
                                        }
                                        colorIcon.setImageResource(imageRes);
                                        colorIcon.setTag(selectedFavorite.getLevel());
                                    }
                                } catch (ResourceHelper.ResourceNotFoundException e) {
                                    e.printStackTrace();
                                }

                                // The location comes from the stored favorite, so an edit keeps
                                // the favorite's coordinates unchanged.
                                final EditText edit = new EditText(activity);
                                final LatLong poiLocation = new LatLong(selectedFavorite.getLatitude(), selectedFavorite.getLongitude());
                                final LinearLayout ll = new LinearLayout(activity);
                                ll.setOrientation(LinearLayout.HORIZONTAL);
                                EditText color = new EditText(activity);
                                try {
                                    color.setText(getResources().getString(ResourceHelper.getStringId("fv_color")) + "  ");
                                } catch (ResourceHelper.ResourceNotFoundException e) {
                                    e.printStackTrace();
                                }
                                color.setFocusable(false);

                                EditText dateAdded = new EditText(activity);

                                try {
                                    dateAdded.setText(getResources().getString(ResourceHelper.getStringId("mp_added")) + " " + selectedFavorite.getDate());
                                } catch (ResourceHelper.ResourceNotFoundException e) {
                                    e.printStackTrace();
                                }
                                dateAdded.setFocusable(false);

                                ll.addView(color);
                                ll.addView(colorIcon);

                                try {
                                    edit.setHint(getResources().getString(ResourceHelper.getStringId("mp_addcomment")));
                                } catch (ResourceHelper.ResourceNotFoundException e) {
                                    e.printStackTrace();
                                }
                                // The text field starts with the stored title.
                                edit.setText(selectedFavorite.getTitle());

                                final LinearLayout ll1 = new LinearLayout(activity);
                                ll1.setOrientation(LinearLayout.VERTICAL);
                                ll1.setPadding(10, 10, 10,10);
                                ll1.addView(ll);
                                ll1.addView(edit);
                                ll1.addView(dateAdded);

                                try {
                                    new AlertDialog.Builder(activity)
                                            .setIcon(getResources().getIdentifier("smartmaps", "drawable", activity.getPackageName()))
                                            .setTitle(getResources().getString(ResourceHelper.getStringId("mp_favorites")))
                                            .setView(ll1)
                                            .setPositiveButton(getResources().getString(ResourceHelper.getStringId("ok")),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                    // OK removes the tapped marker, builds a replacement
                                                    // favorite and a new marker for it, and hands both
                                                    // the old and new favorite to replaceFavorite.
                                                    layerManagers.get(0).getLayers().remove(selectedFavoriteMarker);
                                                    Poi fv = new Poi();
                                                    fv.setCity(currentMap.kind);
                                                    String poiName;
                                                    // A blank title becomes the coordinates formatted
                                                    // with "#.000": 48.13715 and 11.57531 give "48.137,
                                                    // 11.575". The pattern always shows three decimals
                                                    // and may drop a zero integer part, so 0.5 gives
                                                    // ".500".
                                                    if (edit.getText().toString().trim().length() > 0) {
                                                        poiName = edit.getText().toString().trim();
                                                    } else {
                                                        final NumberFormat formatter = new DecimalFormat("#.000");
                                                        poiName = formatter.format(poiLocation.latitude).replace(",", ".") + ", " +
                                                                formatter.format(poiLocation.longitude).replace(",", ".");
                                                    }
                                                    fv.setTitle(poiName);
                                                    fv.setLatitude(poiLocation.latitude);
                                                    fv.setLongitude(poiLocation.longitude);
                                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                    fv.setDate(sdf.format(new Date()));
                                                    // The tag is read through toString and parsed, so
                                                    // any Integer tag works, including levels outside 1
                                                    // to 8.
                                                    fv.setLevel(Integer.valueOf(colorIcon.getTag().toString()));
                                                    // The date is set to the current time, so editing a
                                                    // favorite resets the added time shown later.
                                                    settings.replaceFavorite(
                                                            activity,
                                                            fv,
                                                            selectedFavorite,
                                                            currentMap.kind);
                                                    layerManagers.get(0).getLayers().add(createFavoriteMarker(fv.getTitle(), poiLocation, Integer.valueOf(colorIcon.getTag().toString())));
                                                }
                                            })
                                            .setNeutralButton(getResources().getString(ResourceHelper.getStringId("share")),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Share sends the favorite's title plus its
                                                    // coordinates with up to six decimals, separated by
                                                    // a comma. If a string lookup fails, the coordinate
                                                    // part becomes empty.
                                                    String coordinates;
                                                    final NumberFormat formatter = new DecimalFormat("#.######");
                                                    try {
                                                        coordinates = formatter.format(selectedFavorite.getLatitude()).replace(",", ".") + "," + formatter.format(selectedFavorite.getLongitude()).replace(",", ".")
                                                                + ". " + getResources().getString(ResourceHelper.getStringId("sendBy")) + " " + getResources().getString(ResourceHelper.getStringId("app_name"));
                                                    } catch (ResourceHelper.ResourceNotFoundException |
                                                            Resources.NotFoundException e) {
                                                        e.printStackTrace();
                                                        coordinates = "";
                                                    }

                                                    try {
                                                        shareText(
                                                                getResources().getString(ResourceHelper.getStringId("bookmark_share_sms")),
                                                                getResources().getString(ResourceHelper.getStringId("bookmark_share_sms")) + " " + selectedFavorite.getTitle() + ". " +
                                                                        getResources().getString(ResourceHelper.getStringId("bookmark_share_coordinates")) +
                                                                        coordinates);
                                                    } catch (ResourceHelper.ResourceNotFoundException |
                                                            Resources.NotFoundException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            })
                                    .setNegativeButton(getResources().getString(ResourceHelper.getStringId("mp_Delete")), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Delete removes, in each layer manager, the first
                                            // Marker at exactly the favorite's coordinates, then
                                            // removes the favorite from storage.
                                            for (LayerManager l:layerManagers) {
                                                for (Layer w: l.getLayers()) {
                                                    if (w instanceof Marker && w.getPosition().latitude == selectedFavorite.getLatitude() && w.getPosition().longitude == selectedFavorite.getLongitude()) {
                                                        l.getLayers().remove(w);
                                                        break;
                                                    }
                                                }
                                            }
                                            settings.removeFavorite(activity, selectedFavorite, currentMap.kind);
                                        }
                                    })
                                    .show();
                                    // Returns false even after opening the dialog, so the tap is
                                    // not reported as consumed.
                                    return false;
                                } catch (ResourceHelper.ResourceNotFoundException|Resources.NotFoundException e) {
                                    e.printStackTrace();
                                    return false;
                                }
                            }
                        }
                    }
                }
                return false;
            }
        };
    }

    /**
     * Builds the dialog on first use and turns on satellite tracking. The dialog's exit button
     * turns tracking off again.
     */
    protected void showGpsDialog() {
        if (gpsDialog == null) {
            initGpsDialog();
        }
        if (locationOverlay != null)
            locationOverlay.setSatelliteTracking(true);

        gpsDialog.show();
    }

    /**
     * Destroys each collected position model. onDestroy calls it after destroyMapViews.
     */
    protected void destroyMapPositions() {
        for (IMapViewPosition mapViewPosition:mapViewPositions) {
            mapViewPosition.destroy();
        }
    }

    /**
     * Destroys each map view, then detaches the position observer created in setupMapView.
     */
    protected void destroyMapViews() {
        for (MapView mapView:mapViews) {
            mapView.destroy();
        }
        positionObserver.removeObserver();
    }

    protected void purgeTileCache() {
        tileCache.purge();
    }

    /**
     * Resolves a file name inside the download directory, so kind + ".map" points at that map's
     * file there.
     */
    protected File getMapFile(String fileName) {
        return new File(getMapDirectory(), fileName);
    }

    /**
     * Reads settings.downloadPath again on every call, so a changed download path takes effect at
     * the next load. String.valueOf turns a null path into the text "null".
     */
    public final File getMapDirectory() {
        if (settings == null) settings = OfflineMapSettings.getInstance(activity);
        mapDirPath = String.valueOf(settings.downloadPath);
        return new File(mapDirPath);
    }

    /**
     * The runtime class's simple name, so a subclass gets its own tile cache.
     */
    protected String getCacheName() {
        return getClass().getSimpleName();
    }

    /**
     * Loads renderthemes/osmarender.xml from the app's assets. Any failure is logged and the
     * built-in OSMARENDER theme is used instead.
     */
    protected XmlRenderTheme createRenderTheme() {
        // use the theme file from the assets directory
        XmlRenderTheme renderTheme;
        try {
            renderTheme = new AssetsRenderTheme(baseActivity,
                    "", "renderthemes/osmarender.xml", null);
        }
        catch (Exception ex) {
            DebugLog.log("ImprovedMapFragment.getRenderTheme", "Render theme failure " + ex.toString());
            // The built-in theme keeps the map drawable when the asset theme cannot be read.
            return InternalRenderTheme.OSMARENDER;
        }
        return renderTheme;
    }

    /**
     * Passed to createTileCache as the screen ratio. A value of 1 sizes the cache for one full
     * screen; subclasses may override it.
     */
    protected float getCacheSizeFactor() {
        return 1f;
    }

    /**
     * Runs on every onStart. It lists the maps, clears old layers and tiles, opens the first map,
     * builds the render layer and location overlay, and positions the view. It then re-adds
     * favorites and any route, applies display preferences, restores a saved position and starts
     * the graph load. Any error or Throwable is printed and ends the remaining steps.
     */
    @SuppressLint("NewApi")
    private void loadMapData() {
        showProgress();

        try {
            if (settings == null) settings = OfflineMapSettings.getInstance(activity);
            // Maps are listed for this app's package. The first entry becomes the current map.
            List<SearchResult> maps = MapDataSource.listMaps(getMapDirectory(), TownMapApplication.getAppPackage());

            // check if we have maps or not
            mapCount = maps.size();
            // mapCount stays as the number of maps found here. With 0 maps the method stops before
            // touching layers or the cache, and ActivateMyPlace and the search button read the
            // same count later.
            if (mapCount == 0) {
                return;
            }
            // Old layers and cached tiles are removed before new ones are built, so nothing from
            // the previous start remains on screen.
            currentMap = null;
            this.mapLayer = null;

            clearLayers();
            purgeTileCache();

            Drawable cursor = null;
            try {
                cursor = getResources().getDrawable(ResourceHelper.getDrawableId("follow_cursor"));
            } catch (ResourceHelper.ResourceNotFoundException e) {
                e.printStackTrace();
            }
            // The drawable is turned into a mapsforge bitmap for the overlay's cursor.
            if (cursor != null) followCursorBitmap = AndroidGraphicFactory.convertToBitmap(cursor);
            if (followCursorBitmap == null) {
                return;
            }

            // The overlay exists only with location permission. Otherwise the field stays null,
            // and later code and ActivateMyPlace check it. The starting position comes from the
            // network provider first, and from GPS only when the network gave none.
            if (PermissionHelper.hasLocationPermission(baseActivity)) {
                locationOverlay = new LocationOverlay(baseActivity, mapViewPositions.get(0), followCursorBitmap, true, false);
                // Zero distance and time thresholds ask for every update the providers deliver.
                locationOverlay.setMinDistance(0f);
                locationOverlay.setMinTime(0);

                Location lastKnownLocation = null;

                if (locationOverlay.isNetworkEnabled()) {
                    lastKnownLocation = locationOverlay.getLastNetworkLocation();
                    if (lastKnownLocation != null) {
                        myLatitude = lastKnownLocation.getLatitude();
                        myLongitude = lastKnownLocation.getLongitude();
                    }
                }
                if (locationOverlay.isGpsEnabled()) {
                    if (lastKnownLocation == null) {
                        lastKnownLocation = locationOverlay.getLastGpsLocation();
                        if (lastKnownLocation != null) {
                            myLatitude = lastKnownLocation.getLatitude();
                            myLongitude = lastKnownLocation.getLongitude();
                        }
                    } else {
                        myLatitude = lastKnownLocation.getLatitude();
                        myLongitude = lastKnownLocation.getLongitude();
                    }
                }
                if (searchButton != null)
                    searchButton.setVisibility(View.VISIBLE);
            }

            // These preferences are also what onMapTap and calculateRoute read later.
            preferences = PreferenceManager.getDefaultSharedPreferences(activity);

            // The value "default" opens the map without a preferred language. Any other value is
            // passed on, so names in that language are used where the file has them.
            if (preferences.getString("language_map", "default").equals("default"))
                mapFile = new MapFile(getMapFile(maps.get(0).kind + ".map"));
            else
                mapFile = new MapFile(getMapFile(maps.get(0).kind + ".map"), preferences.getString("language_map", "default"));
            // centerOnMap later passes mapLanguage to findTopCities.
            baseActivity.mapLanguage = preferences.getString("language_map", "default");

            // RETURN_ALL returns data from all added stores. Only this one file is added.
            dataStore = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);

            // The two false flags keep the file's own start zoom and start position from moving
            // the view.
            dataStore.addMapDataStore(mapFile, false, false);
            currentMap = maps.get(0);

            // Built opaque and with labels. The theme is loaded afresh on each load.
            mapLayer = createRenderLayer(
                    tileCache,
                    mapViewPositions.get(0),
                    dataStore,
                    createRenderTheme(), false , true);

            // Added first, so every layer added later draws above the map tiles.
            layerManagers.get(0).getLayers().add(mapLayer);
            MapFileInfo mapFileInfo = mapFile.getMapFileInfo();

            // A known position inside the map opens at zoom 18 on the user. A known position
            // outside it shows the outside-location dialog and centers on the map; an unknown
            // position only centers. With a saved position none of these run, because the restore
            // below sets the view.
            if (myLatitude != 0) {
                LatLong latLong = new LatLong(myLatitude, myLongitude);
                boolean mapContainsUserLocation = mapFileInfo.boundingBox.contains(latLong);

                if (mapContainsUserLocation) {
                    if (savedPosition == null) {
                        MapPosition lastPos = new MapPosition(new LatLong(myLatitude, myLongitude), (byte) 18);
                        mapView.getModel().mapViewPosition.setMapPosition(lastPos);
                    }
                } else {
                    //notify user to download respective map of his current location
                    if (savedPosition == null) {
                        showOutsideLocationDialog(mapFileInfo);
                        centerOnMap(mapFileInfo);
                    }
                }
            } else {
                if (savedPosition == null)
                    centerOnMap(mapFileInfo);
            }

            // Added after the map layer, so the cursor draws above the tiles.
            if (PermissionHelper.hasLocationPermission(baseActivity)) {
                layerManagers.get(0).getLayers().add(locationOverlay);
                locationOverlay.startTracking(false);
            }

            // Favorites are added first because refreshFavoriteMarkers removes every Marker on the
            // first layer manager. The route markers added right after it are therefore kept.
            refreshFavoriteMarkers();
            updateRouteOverlays();

            // The scale bar is hidden here even though setupMapView turns it on.
            mapView.getMapScaleBar().setVisible(false);

            // Emulators draw the map with software rendering.
            if (TownMapApplication.isEmulator()) {
                mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // is_showzoombuttons defaults to true, so the zoom buttons show unless the user turned
            // them off.
            if (!preferences.getBoolean("is_showzoombuttons", true)) {
                zoomInButton.setVisibility(View.INVISIBLE);
                zoomOutButton.setVisibility(View.INVISIBLE);
            } else {
                zoomInButton.setVisibility(View.VISIBLE);
                zoomOutButton.setVisibility(View.VISIBLE);
            }
            // keepscreenon defaults to true. The wake lock is taken only once and held until this
            // setting is turned off or onStop releases it.
            if (preferences.getBoolean("is_keepscreenon", true)) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                try {
                    if (wakeLock == null) {
                        final PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                        wakeLock.acquire();
                    }
                } catch (Exception ignored) {
                }
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                try {
                    if (wakeLock != null) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                } catch (Exception ignored) {
                }
            }

            // Center-on-location is switched on only with an overlay and the is_center_position
            // preference, which defaults to false.
            if (preferences.getBoolean("is_center_position", false) && locationOverlay != null)
                locationOverlay.setCenterOnFix(true);

            // The preference is stored as a string with "1.0" as the default. A value that is not
            // a number throws, and the catch below skips every later step, including the graph
            // load.
            float textScale = Float.valueOf(preferences.getString("settextmapsize_vector", "1.0"));
            if (textScale != DisplayModel.getDefaultUserScaleFactor())
                mapLayer.setTextScale(textScale);


            // Restored only if the loaded map has the kind saved in onPause. The field is cleared
            // in both branches, so it is used once.
            if (savedPosition != null) {
                if (savedMapId.equals(currentMap.kind)) {
                    if (mapViewPositions != null && mapViewPositions.get(0) != null) {
                        mapViewPositions.get(0).setMapPosition(savedPosition);
                    }
                    savedPosition = null;
                } else {
                    savedPosition = null;
                }
            }

            startGraphLoad();

        } catch (Exception | OutOfMemoryError | java.lang.AssertionError ex) {
            // Out-of-memory and assertion errors from map loading are caught as well, and the
            // Throwable catch takes the rest, so execution still reaches hideProgress after such a
            // failure.
            ex.printStackTrace();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        hideProgress();
    }

    /**
     * Loads the routing graph from the graph folder inside the download directory on a background
     * task; without that folder nothing happens. A failed load keeps any earlier graph.
     * onPostExecute marks the graph ready on the main thread.
     */
    void startGraphLoad() {
        try {
            File graphFolder = new File(getMapDirectory() + "/graph");
            if(graphFolder.exists()) {
                new BackgroundTask<Void, Void, Void>() {
                    @Override protected void onPostExecute(Void result) {
                        finishTask();
                        // graphHopper stays null when the load failed, and routing then stays refused.
                        if (graphHopper != null) markGraphReady();
                    }

                    @Override protected Void runInBackground(Void... v) {
                        // forMobile gives GraphHopper its mobile setup. Contraction hierarchies
                        // are switched off through both setters, so each request runs with the
                        // algorithm it names.
                        GraphHopper tmpHopp = new GraphHopper().forMobile();
                        tmpHopp.setCHEnabled(false);
                        tmpHopp.setCHEnable(false);
                        // load returns false when no usable graph is found in that folder.
                        if (!tmpHopp.load(getMapDirectory() + "/graph")) return null;
                        // The graph of an earlier start is closed. Routes run on the same serial
                        // executor, so none is using it now.
                        if (graphHopper != null) graphHopper.close();
                        graphHopper = tmpHopp;
                        return null;
                    }
                }.execute();
            }
        } catch (java.lang.AssertionError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refreshes the GPS dialog fields on each satellite update.
     */
    public void onSatelliteUpdate() {
        showGpsInfo();
    }

    /**
     * Re-evaluates whether the share button is shown.
     */
    public void onGpsStatusChange() {
        updateGpsButton();
    }

    /**
     * A null location resets the coordinates to 0, which means unknown here, and hides the share
     * button, leaving lastLocation as it was.
     */
    public void onLocationChanged(Location location) {
        if (location == null) {
            this.myLatitude = 0;
            this.myLongitude = 0;

            if (infoButton != null)
                infoButton.setVisibility(View.INVISIBLE);

            return;
        }

        // lastLocation is stored before updateGpsButton runs, because that method reads its
        // accuracy.
        lastLocation = location;
        updateGpsButton();
        this.myLatitude = location.getLatitude();
        this.myLongitude = location.getLongitude();
    }

    /**
     * Searches for POIs within about 10 m of p to prefill a name, then shows a dialog for color
     * and title. OK saves the favorite under the current map kind and draws its marker.
     */
    public void showAddFavoriteDialog(final LatLong p) {
        double rad = p.latitude;
        double heightDist = 10;
        double widthDist = 10;

        // Meters are turned into degrees on a sphere of radius 6378000 m. Ten meters of latitude
        // is asin(10/6378000), about 0.0000898°. Longitude divides by cos(latitude), so at 60° the
        // half-width doubles to about 0.00018°.
        double widthAngle = Math.asin(widthDist/(6378000*Math.cos(rad*Math.PI/180)))*180/Math.PI;
        double heightAngle = Math.asin(heightDist/6378000)*180/Math.PI;

        final double latItem = p.latitude;
        final double lonItem = p.longitude;
        double maxLat = latItem + heightAngle;
        double minLat = latItem - heightAngle;
        double maxLon = lonItem + widthAngle;
        double minLon = lonItem - widthAngle;

        String mapKind = currentMap.kind;
        // POI names are requested in the device language, not the language_map preference.
        String language = getResources().getConfiguration().locale.getLanguage();
        ArrayList<SearchResult> linkedResults = MapDataSource.loadPoisInBounds(getMapDirectory(), p.latitude, p.longitude, mapKind, language, maxLat, minLat, maxLon, minLon);


        try {
            LinearLayout ll1;
            final EditText edit = new EditText(activity);
            edit.setHint(getResources().getString(ResourceHelper.getStringId("mp_addcomment")));
            // The first POI found in the box prefills the title. With none, the field stays empty
            // and shows its hint.
            if (linkedResults.size() > 0) {
                edit.setText(linkedResults.get(0).name);
            }

            final ImageView colorIcon = createFavoriteIcon();

            LinearLayout ll;
            ll = new LinearLayout(activity);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            EditText color = new EditText(activity);
            color.setText(getResources().getString(ResourceHelper.getStringId("fv_color")) + " ");
            color.setFocusable(false);
            ll.addView(color);
            ll.addView(colorIcon);

            ll1 = new LinearLayout(activity);
            ll1.setOrientation(LinearLayout.VERTICAL);
            ll1.addView(ll);
            ll1.addView(edit);

            // The dialog icon is resolved by name at runtime. getIdentifier returns 0 when no such
            // drawable exists, and the dialog then shows no icon.
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setView(ll1);
            alert.setIcon(activity.getResources().getIdentifier("smartmaps", "drawable", activity.getPackageName()));
            alert.setTitle(getResources().getString(ResourceHelper.getStringId("mp_favorites")));
            alert.setMessage(getResources().getString(ResourceHelper.getStringId("mp_addfavoritestext")));
            alert.setPositiveButton(getResources().getString(ResourceHelper.getStringId("mp_addfavorites")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The new favorite gets the current map kind as its city and a title from the
                    // trimmed text, or from the coordinates when blank. It also gets the current
                    // time as yyyy-MM-dd HH:mm:ss and the color level from the icon tag.
                    Poi fv = new Poi();
                    fv.setCity(currentMap.kind);
                    String poiName;
                    if (edit.getText().toString().trim().length() > 0) {
                        poiName = edit.getText().toString().trim();
                    } else {
                        final NumberFormat formatter = new DecimalFormat("#.000");
                        poiName = formatter.format(p.latitude).replace(",", ".") + ", " + formatter.format(p.longitude).replace(",", ".");
                    }
                    fv.setTitle(poiName);
                    fv.setLatitude(p.latitude);
                    fv.setLongitude(p.longitude);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    fv.setDate(sdf.format(new Date()));
                    // The cast holds because createFavoriteIcon only ever sets Integer tags.
                    fv.setLevel((Integer) colorIcon.getTag());
                    settings.addFavorite(
                            activity,
                            fv,
                            currentMap.kind
                    );
                    //icon
                    Marker fMarker = createFavoriteMarker(fv.getTitle(), p, (Integer) colorIcon.getTag());
                    if (fMarker != null)
                        layerManagers.get(0).getLayers().add(fMarker);
                }
            });
            alert.setNegativeButton(getResources().getString(ResourceHelper.getStringId("cancel")),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.show();
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a long press on the map. If a location exists and both it and the tap lie inside the
     * map's bounds, that location becomes the route start and the menu offers a to-here entry.
     * Picking the route entry either sets the start, or, when a start exists and no end, sets the
     * end and calculates. The other entry adds a favorite. Returns true so the press is consumed.
     */
    @SuppressLint("NewApi")
    protected boolean showRouteDialog(final LatLong tapLatLong, Point layerXY, Point tapXY) {
        // Any open turn bubble closes first.
        if (tapMarker != null)
            layerManagers.get(0).getLayers().remove(tapMarker);

        if (lastLocation != null
                && mapLayer.getMapDataStore().boundingBox().contains(tapLatLong)
                && mapLayer.getMapDataStore().boundingBox().contains(new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude()))) {
            routeStart = new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude());
            // A finished earlier route still on screen is cleared before a new one starts from the
            // user's location.
            if (destinationMarker != null) {
                clearRouteMarkers();
            }
        }

        String resourceAdd = "2";
        String resourceHere = "1";
        int routeHereDrawable = -1;
        int favoriteDrawable = -1;

        String resourceCar = "";
        String resourceBike = "";
        String resourceFoot = "";

        int carDrawable = -1;
        int bikeDrawable = -1;
        int footDrawable = -1;
        try {
            // When a lookup throws, the labels and ids not yet reached keep their initial values.
            resourceAdd = getResources().getString(ResourceHelper.getStringId("add_to_bookmarks"));
            resourceHere = getResources().getString(ResourceHelper.getStringId("p2p_from_here"));
            if (routeStart != null)
                resourceHere = getResources().getString(ResourceHelper.getStringId("p2p_to_here"));

            routeHereDrawable = ResourceHelper.getDrawableId("btn_route");
            favoriteDrawable = ResourceHelper.getDrawableId("btn_favorites");

            resourceCar = getResources().getString(ResourceHelper.getStringId("route_profile_car"));
            resourceBike = getResources().getString(ResourceHelper.getStringId("route_profile_bike"));
            resourceFoot = getResources().getString(ResourceHelper.getStringId("route_profile_foot"));
            carDrawable = ResourceHelper.getDrawableId("btn_car");
            bikeDrawable = ResourceHelper.getDrawableId("btn_bike");
            footDrawable = ResourceHelper.getDrawableId("btn_walking");
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        // The order matters: index 0 is the route entry and index 1 the favorite entry, as the
        // click handler below expects.
        final String [] acts  = { resourceHere, resourceAdd };
        final Integer [] imgs = { routeHereDrawable, favoriteDrawable };
        IconListAdapter ad = new IconListAdapter(getActivity(), acts, imgs);

        final String [] profiles  = { resourceCar, resourceBike, resourceFoot };
        final Integer [] profileImgs = { carDrawable, bikeDrawable, footDrawable };
        IconListAdapter adapter = new IconListAdapter(getActivity(), profiles, profileImgs);

        // Uses the Holo light theme constant of AlertDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
        builder.setAdapter(ad, new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == 1) {
                    showAddFavoriteDialog(tapLatLong);
                }

                if (which == 0) {
                    Layers layers = mapView.getLayerManager().getLayers();

                    // prepare image
                    try {
                        // Icons are resolved on each pick. If the lookups fail before ever
                        // succeeding, the ids stay 0 and no start, end or wait marker is drawn.
                        endIconRes = ResourceHelper.getDrawableId("routing_end");
                        startIconRes = ResourceHelper.getDrawableId("routing_start");
                        waitIconRes = ResourceHelper.getDrawableId("wait");
                    } catch (ResourceHelper.ResourceNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Second step: a start exists and there is no end yet.
                    if (routeStart != null && routeEnd == null) {

                        // Without a loaded graph the start is dropped, so once loading ends the
                        // user picks a start again.
                        if (! graphReady) {
                            Toast.makeText(
                                    activity,
                                    "Loading graph. Preparation still in progress...",
                                    Toast.LENGTH_LONG).show();
                            clearRouteMarkers();
                            routeStart = null;
                            return;
                        }

                        // Example: picking the route entry after a long press at A sets routeStart
                        // to A. Picking it again at B, with no end yet, sets routeEnd to B and
                        // calls calculateRoute with A and B.
                        routeEnd = tapLatLong;
                        if (endIconRes != 0) {
                            destinationMarker = createIconMarker(tapLatLong, endIconRes);
                            if (destinationMarker != null)
                                layers.add(destinationMarker);
                        }

                        // A wait icon sits at the screen center while routing runs. calculateRoute
                        // removes it when a route is found.
                        if (waitIconRes != 0) {
                            waitMarker = createCenteredMarker(mapViewPositions.get(0).getCenter(), waitIconRes);
                            layerManagers.get(0).getLayers().add(waitMarker);
                        }
                        // The route_profile values "Bike" and "Foot" select those profiles.
                        // Anything else, including the default "Car", keeps CAR.
                        routeProfile = VehicleProfile.CAR;

                        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        String strProfile = preferences.getString("route_profile", "Car");

                        if (strProfile.equals("Bike"))
                            routeProfile = VehicleProfile.BIKE;
                        if (strProfile.equals("Foot"))
                            routeProfile = VehicleProfile.FOOT;
                        calculateRoute(
                                routeStart.latitude,
                                routeStart.longitude,
                                routeEnd.latitude,
                                routeEnd.longitude);

                    } else {
                        // First step, or a new start after a finished route: the tap becomes the
                        // start, any end and old route are cleared, and a start marker is drawn.
                        routeStart = tapLatLong;
                        routeEnd = null;
                        clearRouteMarkers();
                        if (startIconRes != 0) {
                            startMarker = createIconMarker(routeStart, startIconRes);
                            if (startMarker != null)
                                layers.add(startMarker);
                        }
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        return true;
    }

    /**
     * Pin-style marker whose bitmap bottom edge sits on the location.
     */
    private Marker createIconMarker(LatLong location, int resourceId) {
        Bitmap markerIcon = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(resourceId));
        return new Marker(location, markerIcon, 0, -markerIcon.getHeight() / 2);
    }

    /**
     * Marker whose bitmap center sits on the location.
     */
    private Marker createCenteredMarker(LatLong location, int resourceId) {
        Bitmap markerIcon = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(resourceId));
        return new Marker(location, markerIcon, 0, 0);
    }

    /**
     * Solid route line in blue-violet at alpha 210 of 255 (about 82% opaque) and 8
     * density-independent pixels wide, with one point per path point in path order.
     */
    private Polyline createRouteLine(PathWrapper path) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setStyle(Style.STROKE);
        paint.setColor(Color.argb(210, 113, 105, 252));
        paint.setStrokeWidth(density * 8);
        Polyline polyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
        List<LatLong> latLongs = polyline.getLatLongs();
        PointList pointList = path.getPoints();
        // Points go straight into the polyline's own list, so no separate setter call is needed.
        for (int i = 0; i < path.getPoints().getSize(); i++) {
            latLongs.add(new LatLong(pointList.getLatitude(i), pointList.getLongitude(i)));
        }
        return polyline;
    }

    private Polyline createDashedRouteLine(PathWrapper path) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(Color.BLACK);
        // The mapsforge paint is unwrapped to the Android paint to add a path effect. It stamps an
        // 8 dp long, 6 dp wide arrow every 32 dp, starting at phase 0, rotated to follow the line,
        // so the arrows show the direction of travel.
        paint.setStyle(Style.STROKE);
        // arrows repeated along the route
        AndroidGraphicFactory.getPaint(paint).setPathEffect(new PathDashPathEffect(
                createArrowPath(8 * density, density * 6), 32 * density, density * 0,
                PathDashPathEffect.Style.ROTATE));
        // Uses the same points as the solid line. calculateRoute adds it after that line, so the
        // arrows draw on top.
        Polyline polyline = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
        List<LatLong> latLongs = polyline.getLatLongs();
        PointList pointList = path.getPoints();
        for (int i = 0; i < path.getPoints().getSize(); i++) {
            latLongs.add(new LatLong(pointList.getLatitude(i), pointList.getLongitude(i)));
        }
        return polyline;
    }

    /**
     * Builds the render layer whose gestures drive the fragment. A long press opens the route
     * dialog, and every plain tap goes to onMapTap and is reported as handled.
     */
    private TileRendererLayer createRenderLayer(TileCache tileCache, IMapViewPosition mapViewPosition,
            MultiMapDataStore mapDataStore, XmlRenderTheme renderTheme, boolean isTransparent, boolean renderLabels) {
        TileRendererLayer tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore, mapViewPosition,
                isTransparent, renderLabels, false, AndroidGraphicFactory.INSTANCE) {
            @Override
            public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                return showRouteDialog(tapLatLong, layerXY, tapXY);
            }

            @Override
            public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                onMapTap(tapLatLong);
                return true;
            }
        };
        tileRendererLayer.setXmlRenderTheme(renderTheme);
        return tileRendererLayer;
    }

    /**
     * Builds one marker per route instruction. Each instruction carries a sign, a text and an
     * interval whose first number indexes the GPX point where the instruction starts; the marker
     * sits there and shares one cursor bitmap. Tapping a marker shows a bubble with a turn icon
     * and the instruction text. Returns null when the cursor bitmap cannot be made.
     */
    private ArrayList<Marker> createTurnMarkers(PathWrapper path) {
        ArrayList<Marker> markerList = new ArrayList<>();
        InstructionList instructionList = path.getInstructions();
        List<Map<String, Object>> points = instructionList.createJson();
        List<GPXEntry> waypoints = instructionList.createGPXList();
        int placeDot;
        try {
            placeDot = ResourceHelper.getDrawableId("cursor");
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
            placeDot = -1;
        }

        final TextView textView = new TextView(activity);
        OverlayBubble.setBackground(textView, getResources().getDrawable(placeDot));
        tempBitmap = OverlayBubble.createBitmap(activity, textView);

        // The shared bitmap gets one extra reference that covers all the markers created below.
        if (tempBitmap == null)
            return null;
        tempBitmap.incrementRefCount();
        JSONArray jsonArray = new JSONArray();

        // Each instruction map is copied into a JSONObject, so its fields can be read by name
        // below.
        for (Map<String, Object> point : points) {
            JSONObject pointJson = new JSONObject();
            for (Map.Entry<String, Object> entry : point.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                try {
                    pointJson.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            jsonArray.put(pointJson);
        }

        for (int i=0; i < jsonArray.length(); i++) {
            try {
                JSONObject point = jsonArray.getJSONObject(i);
                final String sign = point.get("sign").toString();
                final String text = point.get("text").toString();
                String time = point.get("time").toString();
                String distance = point.get("distance").toString();
                String interval = point.get("interval").toString();

                // Interval text such as "[12, 15]" loses its brackets and spaces to become
                // "12,15", which then splits into 12 and 15. A part that does not parse stays 0.
                String clean = interval.replaceAll("\\[", "");
                clean = clean.replaceAll("\\]","");
                clean = clean.replaceAll(" ","");
                final String[] parts = clean.split(",");
                final int[] intArray = new int[parts.length];

                for (int p=0; p < parts.length; p++) {
                    try {
                        intArray[p] = Integer.parseInt(parts[p]);
                    } catch (final NumberFormatException e) {
                    }
                }
                int first = intArray[0];
                int second = intArray[1];
                // The first interval number picks the GPX point where the instruction begins.
                final GPXEntry coords = waypoints.get(first);

                // Zero offsets center the shared bitmap on that point.
                Marker turnMarker = new Marker(
                        new LatLong(coords.lat, coords.lon),
                        tempBitmap,
                        0, 0) {
                    // A tap on the icon replaces any open bubble with one for this instruction,
                    // pans the map to it and consumes the tap. A tap elsewhere goes to the default
                    // Marker handling.
                    @Override public boolean onTap( LatLong geoPoint, Point viewPosition, Point tapPoint ) {
                        if( contains( viewPosition, tapPoint ) ) {
                            if (tapMarker != null)
                                layerManagers.get(0).getLayers().remove(tapMarker);
                            LinearLayout linear = new LinearLayout(activity);
                            linear.setOrientation(LinearLayout.HORIZONTAL);

                            try {
                                ImageView img = new ImageView(activity);
                                // Signs -3 to 3 run from sharp left through straight to sharp
                                // right, 4 is finish, 5 is a via point and 6 a roundabout. Any
                                // other sign shows the no-turn icon.
                                switch (Integer.parseInt(sign)) {
                                    case -3:
                                        img.setImageResource(ResourceHelper.getDrawableId("routing_turn_sharp_left"));
                                        break;
                                    case -2:
                                        img.setImageResource(ResourceHelper.getDrawableId("routing_turn_left"));
                                        break;
                                    case -1:
                                        img.setImageResource(ResourceHelper.getDrawableId("routing_turn_slight_left"));
                                        break;
                                    case 0:
                                        img.setImageResource(ResourceHelper.getDrawableId("routing_turn_straight"));
                                        break;
                                    case 1:
                                        img.setImageResource(ResourceHelper.getDrawableId("routing_turn_slight_right"));
                                        break;
                                    case 2:
                                        img.setImageResource(ResourceHelper.getDrawableId("routing_turn_right"));
                                        break;
                                    case 3:
                                        img.setImageResource(ResourceHelper.getDrawableId("routing_turn_sharp_right"));
                                        break;
                                    case 4:
                                        img.setImageResource(ResourceHelper.getDrawableId("routing_finish"));
                                        break;
                                    case 5:
                                        img.setImageResource(ResourceHelper.getDrawableId("routing_via"));
                                        break;
                                    case 6:
                                        img.setImageResource(ResourceHelper.getDrawableId("routing_roundabout"));
                                        break;
                                    default:
                                        img.setImageResource(ResourceHelper.getDrawableId("routing_turn_none"));
                                        break;
                                }
                                linear.addView(img, new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT));
                            } catch (ResourceHelper.ResourceNotFoundException e) {
                                e.printStackTrace();
                            }

                            TextView actionText = new STextView(activity);
                            actionText.setTypeface(null, Typeface.BOLD);
                            actionText.setMaxEms(14);
                            actionText.setTextSize(16);
                            actionText.setTextColor(Color.BLACK);
                            actionText.setText(text);

                            linear.addView(actionText, new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT));

                            try {
                                OverlayBubble.setBackground(linear, getResources().getDrawable(ResourceHelper.getDrawableId("balloon_overlay_unfocused")));
                            } catch (ResourceHelper.ResourceNotFoundException e) {
                                e.printStackTrace();
                            }
                            // If no bitmap can be made, no bubble appears and the tap is reported
                            // as not handled.
                            tempBitmap = OverlayBubble.createBitmap(activity, linear);
                            if (tempBitmap == null)
                                return false;
                            tempBitmap.incrementRefCount();
                            // tapping the bubble removes it
                            tapMarker = new Marker(
                                    geoPoint,
                                    tempBitmap,
                                    0, -tempBitmap.getHeight() / 2) {
                                @Override
                                public boolean onTap(LatLong location, Point viewPosition, Point tapPoint) {
                                    if (contains(viewPosition, tapPoint)) {
                                        layerManagers.get(0).getLayers().remove(this);
                                    }
                                    return false;
                                }
                            };
                            // animateTo pans smoothly to the instruction point.
                            mapViewPositions.get(0).animateTo(geoPoint);
                            layerManagers.get(0).getLayers().add(tapMarker);
                            return true;
                        }
                        return super.onTap( geoPoint, viewPosition, tapPoint );
                    }
                };
                markerList.add(turnMarker);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return markerList;
    }

    /**
     * Positions follow drawerEntries: 0 favorites, 1 GPS info, 2 settings, 3 about, and 4
     * purchase, which is listed only while ads are enabled. Other positions return without closing
     * the drawer, and errors from settings and about are swallowed.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        // Called when a particular item from the navigation list is clicked
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    showFavoritesDialog();
                    break;
                case 1:
                    showGpsDialog();
                    break;
                case 2:
                    try {
                        openSettings();
                    } catch (Exception ex) {

                    }
                    break;
                case 3:
                    try {
                        showAboutDialog();
                    } catch (Exception ex) {

                    }
                    break;
                case 4:
                    baseActivity.startPurchaseIfNeeded();
                    break;
                default:
                    return;
            }
            // The drawer closes after any handled item.
            drawerLayout.closeDrawers();
        }
    }

    public void onProviderEnabled(String provider) {
        updateGpsButton();
    }

    public void onProviderDisabled(String provider) {
        updateGpsButton();
    }

    /**
     * Shows the bar only when it is not already showing, so overlapping calls from
     * onActivityCreated and loadMapData do not show it twice.
     */
    public void showProgress() {
        if (progressBar != null && !progressBar.isProgressShowing())
            progressBar.showProgress();
    }

    public void hideProgress() {
        if (progressBar != null)
            progressBar.hideAll();
    }

    /**
     * Position changes may arrive off the UI thread, and views may only be changed on it, so the
     * update is posted to mapView when needed.
     */
    public void onZoomChanged(final int zoomLevel) {
        if (AndroidUtil.currentThreadIsUiThread()) {
            updateZoomButtons(zoomLevel);
        } else {
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    updateZoomButtons(zoomLevel);
                }
            });
        }
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Centers the map at zoom 19 on the given point and adds a bubble showing postCode. Tapping
     * the bubble opens an add-favorite dialog prefilled with postCode. Both buttons remove the
     * bubble, and OK also stores a favorite and draws its marker.
     */
    void showPlaceMarker(final String postCode, double latitude, double longitude) {
        MapPosition pcMapPos = new MapPosition(new LatLong(latitude, longitude), (byte) 19);
        mapView.getModel().mapViewPosition.setMapPosition(pcMapPos);

        final TextView textView = new TextView(activity);
        try {
            OverlayBubble.setBackground(textView, getResources().getDrawable(ResourceHelper.getDrawableId("balloon_overlay_unfocused")));
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        textView.setGravity(Gravity.CENTER);
        textView.setMaxEms(20);
        textView.setTextSize(15);
        textView.setTextColor(Color.BLACK);
        textView.setText(postCode);

        // If the bitmap fails, the map has already moved but no bubble is added.
        tempBitmap = OverlayBubble.createBitmap(activity, textView);
        if (tempBitmap == null)
            return;
        tempBitmap.incrementRefCount();
        final MapPosition position = pcMapPos;
        placeMarker = new Marker (
                position.latLong,
                tempBitmap,
                0, -tempBitmap.getHeight()/2 ) {
            @Override public boolean onLongPress( LatLong location, Point viewPosition, Point tapPoint ) {
                if( contains( viewPosition, tapPoint ) )
                    return true;
                return false;
            }
            // Returns false after opening the dialog, so the tap is not reported as consumed.
            @Override public boolean onTap( LatLong geoPoint, Point viewPosition, Point tapPoint ) {
                if( contains( viewPosition, tapPoint ) ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder (
                            activity );
                    final LatLong latLong = position.latLong;
                    final EditText input = new EditText(activity);
                    final LinearLayout ll = new LinearLayout(activity);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    final ImageView colorIcon = createFavoriteIcon();
                    EditText color = new EditText(activity);
                    try {
                        color.setText(getResources().getString(ResourceHelper.getStringId("fv_color")) + "  ");
                        color.setFocusable(false);
                        ll.addView(color);
                        ll.addView(colorIcon);
                        input.setHint(getResources().getString(ResourceHelper.getStringId("mp_addcomment")));
                        input.setText(postCode);
                        final LinearLayout ll1 = new LinearLayout(activity);
                        ll1.setOrientation(LinearLayout.VERTICAL);
                        ll1.addView(ll);
                        ll1.addView(input);
                        builder.setView( ll1 );
                    } catch (ResourceHelper.ResourceNotFoundException e) {
                        e.printStackTrace();
                    }

                    builder.setIcon(
                            activity.getResources().getIdentifier(
                                    "smartmaps",
                                    "drawable",
                                    activity.getPackageName()));
                    try {

                        builder.setTitle(
                                getResources()
                                        .getString(ResourceHelper.getStringId("mp_favorites")));

                        builder.setMessage(
                                getResources()
                                        .getString(ResourceHelper.getStringId("mp_addfavoritestext")));

                        builder.setPositiveButton(
                                getResources().getString(ResourceHelper.getStringId("mp_addfavorites")),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // Builds the favorite the same way as
                                        // showAddFavoriteDialog: trimmed text or "#.000"
                                        // coordinates, the current time and the icon's level.
                                        Poi fv = new Poi();
                                        fv.setCity(currentMap.kind);
                                        String poiName;
                                        if (input.getText()
                                                .toString()
                                                .trim()
                                                .length() > 0) {
                                            poiName = input.getText().toString()
                                                    .trim();
                                        } else {
                                            final NumberFormat formatter = new DecimalFormat(
                                                    "#.000");
                                            poiName = formatter.format(
                                                    latLong.latitude).replace(
                                                    ",", ".")
                                                    + ", "
                                                    + formatter.format(
                                                    latLong.longitude)
                                                    .replace(
                                                            ",",
                                                            ".");
                                        }
                                        // favorites
                                        fv.setTitle(poiName);
                                        fv
                                                .setLatitude(latLong.latitude);
                                        fv
                                                .setLongitude(latLong.longitude);
                                        SimpleDateFormat sdf = new SimpleDateFormat(
                                                "yyyy-MM-dd HH:mm:ss");
                                        fv.setDate(sdf
                                                .format(new Date()));
                                        fv.setLevel((Integer)colorIcon.getTag());
                                        settings
                                                .addFavorite(
                                                        activity,
                                                        fv,
                                                        currentMap.kind);

                                        Marker fMarker = createFavoriteMarker(fv.getTitle(), latLong, (Integer) colorIcon.getTag());
                                        if (fMarker != null)
                                            layerManagers.get(0).getLayers().add(fMarker);
                                        layerManagers.get(0).getLayers().remove(placeMarker);
                                    }
                                });
                        builder.setNegativeButton(
                                getResources().getString(ResourceHelper.getStringId("cancel")),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        layerManagers.get(0).getLayers().remove(placeMarker);
                                    }
                                });
                    } catch (ResourceHelper.ResourceNotFoundException e) {
                        e.printStackTrace();
                    }
                    builder.show();
                }
                return false;
            }
        };
        layerManagers.get(0).getLayers().add(placeMarker);
    }

    /**
     * Stores the search selection and switches currentMap when the selected map's kind differs. It
     * moves the view using the most precise result given: a place at zoom 18 with a bubble, else a
     * city at 17, else a region at 12. It does not reload map data itself.
     */
    void showSearchResult(SearchResult smap, SearchResult rmap, SearchResult cmap, SearchResult place) {
        MapPosition mapPos;
        this.selectedMap = smap;
        this.regionMap = rmap;
        this.cityMap = cmap;
        this.placeMap = place;

        if (smap.kind != null && currentMap.kind != null && !smap.kind.equals(currentMap.kind))
            currentMap = smap;

        // With a place, cmap is read for the bubble text, so a city has to be passed together with
        // every place.
        if (place != null) {
            mapPos = new MapPosition(new LatLong(place.latitude, place.longitude), (byte) 18);
            mapView.getModel().mapViewPosition.setMapPosition(mapPos);

            final TextView textView = new TextView(activity);
            try {
                OverlayBubble.setBackground(textView, getResources().getDrawable(ResourceHelper.getDrawableId("balloon_overlay_unfocused")));
            } catch (ResourceHelper.ResourceNotFoundException e) {
                e.printStackTrace();
            }
            textView.setGravity(Gravity.CENTER);
            textView.setMaxEms(20);
            textView.setTextSize(15);
            textView.setTextColor(Color.BLACK);
            String displayName;
            String name = place.name;
            String city = cmap.name;
            // The bubble text is the city name, a space, a comma and the place name, for example
            // "Springfield ,Main Station".
            displayName = city + " ," + name;

            textView.setText(displayName);
            tempBitmap = OverlayBubble.createBitmap(activity, textView);

            if (tempBitmap == null)
                return;

            tempBitmap.incrementRefCount();
            Marker presultMarker = new Marker(
                    mapPos.latLong,
                    tempBitmap,
                    0, -tempBitmap.getHeight() / 2) {
                @Override public boolean onLongPress( LatLong location, Point viewPosition, Point tapPoint ) {
                    if( contains( viewPosition, tapPoint ) )
                        return true;
                    return false;
                }
                @Override public boolean onTap( LatLong geoPoint, Point viewPosition, Point tapPoint ) {
                    if( contains( viewPosition, tapPoint ) ) {

                        // Tapping the bubble removes it, and the tap is not reported as consumed.
                        layerManagers.get(0).getLayers().remove(this);
                        return false;
                    }
                    return false;
                }
            };
            layerManagers.get(0).getLayers().add(presultMarker);
        } else if (cmap != null) {
            mapPos = new MapPosition(new LatLong(cmap.latitude, cmap.longitude), (byte) 17);
            mapView.getModel().mapViewPosition.setMapPosition(mapPos);

        }
        else if (rmap != null) {
            mapPos = new MapPosition(new LatLong(rmap.latitude, rmap.longitude), (byte) 12);
            mapView.getModel().mapViewPosition.setMapPosition(mapPos);

        }
    }

    /**
     * Info button handler that shares the current location text. Without a location,
     * buildShareText throws and the outer catch drops the request.
     */
    public void showDialog(View view) {
        try {
            try {
                shareText(getResources().getString(ResourceHelper.getStringId("SendSimpleEmail")), buildShareText());
            } catch (ResourceHelper.ResourceNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * My-place button. With no maps it returns at once. With permission it makes sure an overlay
     * exists, then either offers the location settings when location is off, reports a position
     * not known yet, or centers at zoom 18 when the position lies inside the current map (else
     * shows the outside-location dialog). Without permission it explains the need and requests it
     * with request code 1.
     */
    public void ActivateMyPlace(View view) throws ResourceHelper.ResourceNotFoundException {
        Drawable cursor = null;
        if (mapCount == 0) return;
        if (PermissionHelper.hasLocationPermission(baseActivity)) {

            if (locationOverlay == null) {
                locationOverlay = new LocationOverlay(baseActivity, mapViewPositions.get(0), followCursorBitmap, true, false);

                locationOverlay.setMinDistance(0f);
                locationOverlay.setMinTime(0);
                layerManagers.get(0).getLayers().add(locationOverlay);
                locationOverlay.startTracking(false);
            }

            // The overlay exists at this point whenever permission was granted.
            boolean isGpsOn = false;
            if (locationOverlay != null)
                isGpsOn = locationOverlay.isLocationModeEnabled();

            if (!isGpsOn) {
                String title = null;
                String message = null;
                String yes = null;
                String no = null;
                try {
                    title = getResources().getString(ResourceHelper.getStringId("gps_not_enabled"));
                    message = getResources().getString(ResourceHelper.getStringId("gps_not_enabled_info"));
                    yes = getResources().getString(ResourceHelper.getStringId("Settings"));
                    no = getResources().getString(ResourceHelper.getStringId("Cancel"));
                } catch (ResourceHelper.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
                new AlertDialog.Builder(activity)
                        .setIcon(getResources().getIdentifier(
                                "smartmaps",
                                "drawable",
                                activity.getPackageName()))
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(
                                yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // Opens the system location source settings with request
                                        // code 0.
                                        startActivityForResult(
                                                new Intent(
                                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                                0);
                                    }
                                })
                        .setNegativeButton(
                                no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                    }
                                }).show();
            } else {
                // A latitude of 0 means no position has been received yet.
                if (myLatitude == 0) {
                    try {
                        Toast.makeText(
                                activity,
                                ResourceHelper.getStringId("Position_not_yet_known"),
                                Toast.LENGTH_LONG).show();
                    } catch (ResourceHelper.ResourceNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {

                    if (locationOverlay == null) {
                        try {
                            cursor = getResources().getDrawable(ResourceHelper.getDrawableId("follow_cursor"));
                        } catch (ResourceHelper.ResourceNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (cursor != null) followCursorBitmap = AndroidGraphicFactory.convertToBitmap(cursor);
                        if (followCursorBitmap == null) {
                            return;
                        }

                        locationOverlay = new LocationOverlay(baseActivity, mapViewPositions.get(0), followCursorBitmap, true, false);

                        locationOverlay.setMinDistance(0f);
                        locationOverlay.setMinTime(0);
                        layerManagers.get(0).getLayers().add(locationOverlay);
                        locationOverlay.startTracking(false);
                    }

                    LatLong latLong = new LatLong(myLatitude, myLongitude);
                    MapPosition lastPos = new MapPosition(latLong, (byte) 18);

                    // The bounds come from the current render layer's data store, which is the map
                    // the view shows.
                    boolean mapContainsUserLocation = this.mapLayer
                            .getMapDataStore().boundingBox().contains(latLong);

                    if (!mapContainsUserLocation) {
                        //notify user to download respective map of his current location
                        MapFileInfo mapFileInfo = mapFile.getMapFileInfo();
                        showOutsideLocationDialog(mapFileInfo);
                    } else {
                        mapView.getModel().mapViewPosition.setMapPosition(lastPos);
                    }

                    // The preference can switch center-on-location on here; this method never
                    // switches it off.
                    if (preferences != null && preferences.getBoolean("is_center_position", false))
                        locationOverlay.setCenterOnFix(true);
                }
            }
        } else {
            // Explains why location access is needed and, on accept, asks for it through
            // PermissionHelper. Any failure while building this dialog is swallowed.
            try {
                String message = getResources().getString(ResourceHelper.getStringId("undefined_location"))+"\n"+
                        getResources().getString(ResourceHelper.getStringId("app_name"))+" "+
                        getResources().getString(ResourceHelper.getStringId("onboarding_detail_permissions_title"))+"\n - "+
                        getResources().getString(ResourceHelper.getStringId("onboarding_detail_permissions_location_title"));

                new AlertDialog.Builder(baseActivity)
                        .setIcon(ResourceHelper.getDrawableId("smartmaps"))
                        .setTitle(ResourceHelper.getStringId("onboarding_storage_permissions_title"))
                        .setMessage(message)
                        .setPositiveButton(ResourceHelper.getStringId("accept"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PermissionHelper.requestLocationPermission(activity, 1);
                            }
                        })
                        .setNegativeButton(ResourceHelper.getStringId("cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            } catch (Exception ex) {
            }
        }
    }

    public void onMapReset() {

    }

    public void onMapVisibilityChanged(boolean visible) {

    }

    /**
     * Removes the line, label and pin, restores the measure button and resets all measurement
     * state. onPause calls it, so a measurement never survives leaving the screen.
     */
    public void clearMeasurement() {
        if (measureLine != null) layerManagers.get(0).getLayers().remove(measureLine);
        if (measureLabel != null) layerManagers.get(0).getLayers().remove(measureLabel);

        if (measurePin != null) layerManagers.get(0).getLayers().remove(measurePin);

        if (measureButton != null)
            measureButton.setVisibility(View.VISIBLE);

        if (measureClearButton != null)
            measureClearButton.setVisibility(View.GONE);

        measuring = false;
        measurePoints = null;
        measureLine = null;
        measureDistance = 0;
        measureLabel = null;
        measurePin = null;

    }
    /**
     * Shared by the measure and clear buttons. The first press starts measuring and swaps the
     * buttons; the next clears everything.
     */
    public void ActivateMeasure(View view) {
        if (! measuring) {
            measuring = true;

            if (measureButton != null)
                measureButton.setVisibility(View.GONE);

            if (measureClearButton != null)
                measureClearButton.setVisibility(View.VISIBLE);
        } else {
            measuring = false;

            clearMeasurement();
        }

    }

    /**
     * Called for every plain map tap. While measuring, the first tap drops a pin. Each later tap
     * adds the leg from the previous point to the total, redraws the line through all points and
     * moves the total label to the newest point.
     */
    public void onMapTap(LatLong location) {
        if (! measuring)
            return;

        TextView textView;
        if (measurePoints == null)
            measurePoints = new ArrayList<LatLong>();

        measurePoints.add(location);

        if (measurePoints.size() > 1) {
            if (measureLine != null) layerManagers.get(0).getLayers().remove(measureLine);
            if (measureLabel != null) layerManagers.get(0).getLayers().remove(measureLabel);

            // Only the new leg is added, so the total is the length of the tapped path rather than
            // the straight distance from first to last point. Legs of 300 m and 450 m give 750 m.
            measureDistance += MapDataSource.distanceMeters(
                    measurePoints.get(measurePoints.size() - 2).latitude,
                    measurePoints.get(measurePoints.size() - 2).longitude,
                    location.latitude,
                    location.longitude
            );

            // createColor takes alpha, red, green and blue in that order, so (255, 0, 0, 255) is
            // opaque blue. The stroke is 4 wide.
            measureLine = new Polyline(OverlayBubble.createPaint(
                    AndroidGraphicFactory.INSTANCE.createColor(255, 0, 0, 255), 4, Style.STROKE),
                    AndroidGraphicFactory.INSTANCE);
            List<LatLong> latLongList = measureLine.getLatLongs();

            // The line is rebuilt from every point each time, because the old line was removed
            // above.
            for (int i=0; i < measurePoints.size(); i++) {
                latLongList.add(measurePoints.get(i));
            }

            layerManagers.get(0).getLayers().add(measureLine);
            textView = new TextView(activity);

            try {
                OverlayBubble.setBackground(textView, getResources().getDrawable(ResourceHelper.getDrawableId("balloon_overlay_unfocused")));
            } catch (ResourceHelper.ResourceNotFoundException e) {
                e.printStackTrace();
            }
            textView.setGravity(Gravity.CENTER);
            textView.setMaxEms(20);
            textView.setTextSize(15);
            textView.setTextColor(Color.BLACK);

            NumberFormat formatter = new DecimalFormat("#.###");
            String units = preferences.getString("measure_unit", "km");
            // The unit km multiplies meters by 0.001; any other unit value uses 0.00062137 miles
            // per meter. For 750 m the label reads "0.75 km", or "0.466" followed by the
            // preference's unit text.
            double value = measureDistance * (units.equals("km") ? 0.001 : 0.00062137);

            String labelText = formatter.format(value) + " " + units;
            textView.setText(labelText);

            tempBitmap = OverlayBubble.createBitmap(activity, textView);

            if (tempBitmap == null)
                return;
            tempBitmap.incrementRefCount();
            // The label is a plain marker without tap handling, lifted so its bottom sits on the
            // newest point.
            measureLabel = new Marker(
                    location,
                    tempBitmap,
                    0, -tempBitmap.getHeight() / 2) {
            };

            layerManagers.get(0).getLayers().add(measureLabel);
        } else {
            // The first tap gets only a pin, with no line or label.
            textView = new TextView(activity);
            try {
                OverlayBubble.setBackground(textView, getResources().getDrawable(ResourceHelper.getDrawableId("bluepin")));
            } catch (ResourceHelper.ResourceNotFoundException e) {
                e.printStackTrace();
            }

            tempBitmap = OverlayBubble.createBitmap(activity, textView);

            if (tempBitmap == null)
                return;

            tempBitmap.incrementRefCount();
            measurePin = new Marker(
                    location,
                    tempBitmap,
                    0, -tempBitmap.getHeight() / 2
                    );
            layerManagers.get(0).getLayers().add(measurePin);
        }
    }

    /**
     * Runs only with is_showfavorites on. It removes every Marker from the first layer manager,
     * including route markers and bubbles, then adds one marker per stored favorite of the current
     * map.
     */
    public void refreshFavoriteMarkers() {
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_showfavorites", true)) {
            for (Object item : layerManagers.get(0).getLayers()) {
                if (item instanceof Marker) {
                    layerManagers.get(0).getLayers().remove((Marker) item);
                }
            }
            List<Poi> favorites = settings.getFavorites(activity, currentMap.kind);
            if (favorites != null && favorites.size() > 0) {
                for (int i = 0; i < favorites.size(); i++) {
                    // Level 0 is drawn as 1, blue.
                    int poiMarkerToDisplay = favorites.get(i).getLevel();
                    if (poiMarkerToDisplay == 0) {
                        poiMarkerToDisplay = 1;
                    }
                    // older entries stored drawable ids instead of color levels
                    if (poiMarkerToDisplay > 8) {
                        // Values above 8 are compared one by one, and each listed value maps to
                        // the level set in its branch, 1 to 8 in ascending order. Any other value
                        // passes through unchanged and createFavoriteMarker draws it blue.
                        if (poiMarkerToDisplay == 2130837723) {
                            poiMarkerToDisplay = 1;
                        }
                        if (poiMarkerToDisplay == 2130837725) {
                            poiMarkerToDisplay = 2;
                        }
                        if (poiMarkerToDisplay == 2130837727) {
                            poiMarkerToDisplay = 3;
                        }
                        if (poiMarkerToDisplay == 2130837729) {
                            poiMarkerToDisplay = 4;
                        }
                        if (poiMarkerToDisplay == 2130837731) {
                            poiMarkerToDisplay = 5;
                        }
                        if (poiMarkerToDisplay == 2130837733) {
                            poiMarkerToDisplay = 6;
                        }
                        if (poiMarkerToDisplay == 2130837735) {
                            poiMarkerToDisplay = 7;
                        }
                        if (poiMarkerToDisplay == 2130837737) {
                            poiMarkerToDisplay = 8;
                        }
                    }
                    // Markers sit at the stored coordinates, which lets marker taps find their
                    // favorite by exact equality.
                    LatLong location = new LatLong(favorites.get(i).getLatitude(), favorites.get(i).getLongitude());
                    layerManagers.get(0).getLayers().add(createFavoriteMarker(favorites.get(i).getTitle(), location, poiMarkerToDisplay));
                }
            }
        }
    }
    /**
     * Fills layerManagers in the order of mapViews.
     */
    protected void collectLayerManagers() {
        for (MapView mapView:mapViews) {
            layerManagers.add(mapView.getLayerManager());
        }
    }

    /**
     * Builds the GPS info dialog from the gpsinfo layout and binds its fields. onActivityCreated
     * calls it once; showGpsDialog calls it again only when the dialog is still null.
     */
    protected void initGpsDialog() {
        // Translucent full-screen theme without a title bar.
        gpsDialog = new Dialog(activity, android.R.style.Theme_Translucent);
        gpsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        gpsDialog.setCancelable(true);
        try {
            gpsDialog.setContentView(ResourceHelper.getLayoutId("gpsinfo"));
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        try {
            latitudeText = (TextView) gpsDialog.findViewById(ResourceHelper.getId("latitudeText"));
            longitudeText = (TextView) gpsDialog.findViewById(ResourceHelper.getId("longitudeText"));
            speedText = (TextView) gpsDialog.findViewById(ResourceHelper.getId("speedText"));
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        try {
            qualityText = (TextView) gpsDialog.findViewById(ResourceHelper.getId("qualityText"));
            satsTotalText = (TextView) gpsDialog.findViewById(ResourceHelper.getId("satsTotalText"));
            satsUsedText = (TextView) gpsDialog.findViewById(ResourceHelper.getId("satsUsedText"));
            exitButton = (Button) gpsDialog.findViewById(ResourceHelper.getId("btnExit"));
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        // Exit closes the dialog and stops the satellite tracking that showGpsDialog started.
        if (exitButton != null) {
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gpsDialog.dismiss();

                    if (locationOverlay != null) {
                        locationOverlay.setSatelliteTracking(false);
                    }
                }
            });
        }
    }

    /**
     * Sends plain text with a subject through the system chooser titled by UniversChooser. Any
     * failure, including no app that can receive the text, is swallowed.
     */
    public void shareText(String title, String text) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            try{
                Intent chooser = Intent.createChooser(intent, getResources().getString(ResourceHelper.getStringId("UniversChooser")));
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
            } catch (ActivityNotFoundException e) {
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Routes on a background task and draws the result on the main thread. Success adds the route
     * line, arrows and turn markers, stores the path, removes the wait icon, clears the endpoints,
     * may show the disclaimer and shows the distance. Failure removes the route markers, shows a
     * message and logs the errors.
     */
    public void calculateRoute(final double sLat, final double sLon, final double eLat, final double eLon) {
        try {
        new AsyncTask<Void, Void, PathWrapper>() {

            @Override
            protected PathWrapper doInBackground(Void... v) {
                // Bidirectional Dijkstra runs on the plain graph that startGraphLoad prepares with
                // contraction hierarchies off.
                GHRequest req = new GHRequest(sLat, sLon, eLat, eLon).setAlgorithm("dijkstrabi");
                // Instructions are switched on, so the path carries the turn list that
                // createTurnMarkers reads.
                req.getHints().put("instructions", "true");
                // Instruction texts come in the device language.
                req.setLocale(new Locale(getResources().getConfiguration().locale.getLanguage()));
                req.setVehicle(routeProfile.key);
                GHResponse rsp = graphHopper.route(req);
                // GraphHopper 0.12's getBest() throws when the response holds errors but no path (a
                // point off the graph); those errors then reach the failure branch as the path's.
                return rsp.getAll().isEmpty() ? new PathWrapper().addErrors(rsp.getErrors()) : rsp.getBest();
            }

            @Override
            protected void onPostExecute(final PathWrapper resp) {
                // Both outcomes arrive as a PathWrapper, so this checks for errors rather than for
                // a null result.
                if(!resp.hasErrors()) {
                    routeLine = createRouteLine(resp);
                    mapView.getLayerManager().getLayers().add(routeLine);

                    dashedRoute = createDashedRouteLine(resp);
                    mapView.getLayerManager().getLayers().add(dashedRoute);

                    turnMarkers = createTurnMarkers(resp);
                    if (turnMarkers.size() > 0) {
                        for (int t=0; t < turnMarkers.size(); t++) {
                            layerManagers.get(0).getLayers().add(turnMarkers.get(t));
                        }
                    }
                    // Stored so updateRouteOverlays can redraw the turn markers after the next
                    // layer rebuild.
                    lastPath = resp;
                    if (waitMarker != null) {
                        layerManagers.get(0).getLayers().remove(waitMarker);
                    }
                    // Clearing both endpoints makes the next route choice start a new route.
                    routeEnd = routeStart = null;

                    // The default of true shows the disclaimer after every route until the user
                    // checks the box and confirms.
                    if (preferences.getBoolean("dont_warning_routingmessage", true)) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        try {
                            final View layout = inflater.inflate(ResourceHelper.getLayoutId("checkbox"), null);
                            if (layout != null) {
                                skipCheckBox = (CheckBox) layout.findViewById(ResourceHelper.getId("skip"));
                                alertDialog.setView(layout);
                                alertDialog.setMessage(
                                        getResources().getString(ResourceHelper.getStringId("dialog_routing_disclaimer_precision")) + "\n" +
                                                getResources().getString(ResourceHelper.getStringId("dialog_routing_disclaimer_recommendations"))
                                );
                                alertDialog.setTitle(getResources().getString(ResourceHelper.getStringId("dialog_routing_disclaimer_title")));
                            }
                        } catch (ResourceHelper.ResourceNotFoundException e) {
                            e.printStackTrace();
                        }
                        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (skipCheckBox != null)
                                    if (skipCheckBox.isChecked()) {
                                        SharedPreferences.Editor preferencesEditor = preferences.edit();
                                        preferencesEditor.putBoolean("dont_warning_routingmessage", false);
                                        // commit writes synchronously, so the choice is already
                                        // stored when the next route finishes.
                                        preferencesEditor.commit();
                                    }
                            }
                        });
                        AlertDialog alert = alertDialog.create();
                        alertDialog.show();
                    }

                    try {
                        // Distance in kilometers with up to three decimals: 12345.6 m shows as
                        // 12.346.
                        NumberFormat formatter = new DecimalFormat("#.###");
                        String distance = getResources().getString(ResourceHelper.getStringId("route_general_information")) + " " + formatter.format(resp.getDistance() / 1000.) + " " +
                                getResources().getString(ResourceHelper.getStringId("kilometer_value"));
                        Toast.makeText(activity, distance, Toast.LENGTH_LONG).show();
                    } catch (ResourceHelper.ResourceNotFoundException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Start and destination markers of the failed attempt are removed.
                    clearRouteMarkers();
                    try {
                        Toast.makeText(activity,
                                ResourceHelper.getStringId("dialog_routing_cant_build_route"),
                                Toast.LENGTH_LONG)
                                .show();
                    } catch (ResourceHelper.ResourceNotFoundException e) {
                        e.printStackTrace();
                    }

                    Log.e(TAG, "Error:" + resp.getErrors());
                }
            }
            }.execute();

        } catch (java.lang.AssertionError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the about dialog afresh: the version name (or "?"), an icon tap counter, an exit
     * button, and rate, e-mail and privacy buttons. The rate button is hidden but still wired.
     */
    protected void showAboutDialog() {
        aboutDialog = new Dialog(activity, android.R.style.Theme_Translucent);
        aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        aboutDialog.setCancelable(true);
        try {
            aboutDialog.setContentView(ResourceHelper.getLayoutId("about"));
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        TextView version = null;
        try {
            version = (TextView) aboutDialog.findViewById(ResourceHelper.getId("appVersion_Text2"));
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        // "?" stays when the package info cannot be read.
        String versionName = "?";
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        version.setText(versionName);

        ImageView btnIcon = null;
        try {
            btnIcon = (ImageView)aboutDialog.findViewById(ResourceHelper.getId("appIcon"));
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        if (btnIcon != null) {
            btnIcon.setBackgroundResource(
                    getResources().getIdentifier("smartmaps",
                            "drawable", activity.getPackageName()));

            btnIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickCount++;
                }
            });
        }

        Button exitButton = null;
        try {
            exitButton = (Button) aboutDialog.findViewById(ResourceHelper.getId("btnExit"));
        }catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        if (exitButton != null) {
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    aboutDialog.dismiss();
                }
            });
        }

        Button rateButton = null, emailButton = null, privacyButton = null;
        try {
            rateButton = (Button) aboutDialog.findViewById(ResourceHelper.getId("btnRate"));
            emailButton = (Button) aboutDialog.findViewById(ResourceHelper.getId("btnEmail"));
            privacyButton = (Button) aboutDialog.findViewById(ResourceHelper.getId("btnPrivacyPolicy"));
        }catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        // Offline, the three network-using buttons are disabled but stay visible.
        if (!NetworkUtils.isOnline( activity )) {
            if (rateButton != null)
                rateButton.setEnabled(false);
            if (emailButton != null)
                emailButton.setEnabled(false);
            if (privacyButton != null)
                privacyButton.setEnabled(false);
        }

        rateButton.setVisibility(View.INVISIBLE);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String packageName = null;
                    try {
                        packageName = getResources().getString(ResourceHelper.getStringId("app_package_name"));
                    } catch (ResourceHelper.ResourceNotFoundException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the store page for the package named by app_package_name. If no app
                    // handles the market scheme, the catch opens the web version of the page
                    // instead.
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                    startActivity(intent);
                } catch (Exception e) {
                    //In case of not Installed Google PlayStore
                    String packageName = null;
                    try {
                        packageName = getResources().getString(ResourceHelper.getStringId("app_package_name"));
                    } catch (ResourceHelper.ResourceNotFoundException e1) {
                        e1.printStackTrace();
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    startActivity(intent);
                }
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                    builder.setTitle("Privacy Policy");

                    final WebView wv = new WebView(baseActivity);
                    wv.loadUrl("http://vendor.example/privacy_policy.html");

                    // Links clicked inside the policy page load in the same WebView instead of
                    // another app.
                    wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);

                            return true;
                        }
                    });
                    builder.setView(wv);
                    builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                } catch (Exception e) {
                }
            }});
        if (emailButton != null) {
            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A mailto intent with an empty subject, offered through a chooser.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "support@vendor.example", null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    startActivity(Intent.createChooser(emailIntent, "Complete action using"));
                }
            });
        }
        aboutDialog.show();
    }

    /**
     * Shows the current map's favorites with a search field. Tapping an entry closes the dialog,
     * centers it at zoom 19 and stops following the position; a long press asks before deleting
     * it. With no favorites a message dialog appears instead, and errors are swallowed.
     */
    protected void showFavoritesDialog() {
        try {
            if (favoritesDialog == null) {
                favoritesDialog = new Dialog(baseActivity, android.R.style.Theme_Translucent);
                favoritesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            favoriteItems = settings.getFavorites(activity, currentMap.kind);
            // A null list and an empty list both lead to the message dialog.
            if (favoriteItems != null && favoriteItems.size() != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
                try {
                    final EditText edittext = new EditText(baseActivity);
                    int customListViewStyle = 0;
                    try {
                        customListViewStyle = ResourceHelper.getAttrId("customListViewStyle");
                    } catch (ResourceHelper.ResourceNotFoundException e) {
                        e.printStackTrace();
                    }
                    final ListView listView = new ListView(activity, null, customListViewStyle);

                    try {
                        edittext.setHint(getResources().getString(ResourceHelper.getStringId("mp_searchfavorites")));
                        edittext.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableId("discoverseed_larg1"), 0, 0, 0);
                    } catch (ResourceHelper.ResourceNotFoundException e) {
                        e.printStackTrace();
                    }

                    // favoriteList is rebuilt as a new list holding the same favorites, so
                    // filtering it leaves favoriteItems whole.
                    if (favoriteList != null) {
                        favoriteList.clear();
                        favoriteList.trimToSize();
                        favoriteList = null;
                    }

                    favoriteList = new ArrayList<Poi>();
                    for (int l = 0; l < favoriteItems.size(); l++) {
                        favoriteList.add(favoriteItems.get(l));
                    }

                    final LinearLayout ll = new LinearLayout(baseActivity);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.addView(edittext);
                    ll.addView(listView);

                    builder.setView(ll);
                    listView.setAdapter(new FavoritesAdapter(baseActivity, favoriteList));
                    try {
                        listView.setBackgroundColor(getResources().getColor(ResourceHelper.getColorId("blue")));
                        listView.setDivider(new ColorDrawable(getResources().getColor(ResourceHelper.getColorId("divider_custom"))));
                        listView.setDividerHeight(2);
                    } catch (ResourceHelper.ResourceNotFoundException e) {
                        e.printStackTrace();
                    }

                    // A long press confirms first, then deletes the favorite at that list
                    // position.
                    listView.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,
                                                       long id) {
                            String title = null, warning = null, yes = null, no = null;
                            try {
                                title = getResources().getString(ResourceHelper.getStringId("warning"));
                                warning = getResources().getString(ResourceHelper.getStringId("mp_suredeletefavorites"));
                                yes = getResources().getString(ResourceHelper.getStringId("dialog_yes"));
                                no = getResources().getString(ResourceHelper.getStringId("dialog_no"));
                            } catch (ResourceHelper.ResourceNotFoundException e) {
                                e.printStackTrace();
                            }
                            new AlertDialog.Builder(baseActivity)
                            .setIcon(getResources().getIdentifier("smartmaps", "drawable", baseActivity.getPackageName()))
                            .setTitle(title)
                            .setMessage(warning)
                            .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // The position indexes favoriteList, the filtered list on
                                    // screen, so deleting picks the right entry while a filter is
                                    // active. Every Marker at the same coordinates in every layer
                                    // manager is removed.
                                    Poi poi = favoriteList.get(position);
                                    for (LayerManager l:layerManagers) {
                                        for (Layer w: l.getLayers()) {
                                            if (w instanceof Marker && w.getPosition().latitude == poi.getLatitude() && w.getPosition().longitude == poi.getLongitude()) {
                                                l.getLayers().remove(w);
                                            }
                                        }
                                    }
                                    settings.removeFavorite(activity, poi, currentMap.kind);

                                    if (favoriteList != null) {
                                        favoriteList.clear();
                                        favoriteList.trimToSize();
                                        favoriteList = null;
                                    }
                                    favoriteList = new ArrayList<Poi>();
                                    // After deletion the list shows all remaining favorites,
                                    // without the earlier filter.
                                    favoriteItems = settings.getFavorites(activity, currentMap.kind);
                                    for (int l = 0; l < favoriteItems.size(); l++) {
                                        favoriteList.add(favoriteItems.get(l));
                                    }
                                    listView.setAdapter(new FavoritesAdapter(activity, favoriteList));
                                }
                            })
                            .setNegativeButton(no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).show();

                            return true;
                        }
                    });

                    // An item click centers the map on that favorite at zoom 19.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            favoritesDialog.dismiss();
                            Poi poi = favoriteList.get(position);
                            MapPosition rcpos = new MapPosition(new LatLong(
                                    poi.getLatitude(), poi
                                    .getLongitude()), (byte) 19);
                            mapView.getModel().mapViewPosition.setMapPosition(rcpos);
                            // Following the position would otherwise move the view away again.
                            if (locationOverlay != null)
                                locationOverlay.setCenterOnFix(false);
                        }
                    });
                    // On each change, favoriteList is rebuilt from favorites whose lowercase title
                    // contains the trimmed lowercase text; titles shorter than the typed text are
                    // skipped. Typing "ca" keeps "Cafe Central" and "My Car". The first change
                    // also removes the search icon from the field.
                    edittext.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            edittext.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            searchLength = edittext.getText().length();
                            favoriteList.clear();
                            String query = edittext.getText().toString().trim().toLowerCase();
                            final int length = edittext.getText().toString().length();
                            for (int j = 0; j < favoriteItems.size(); j++) {
                                if (searchLength <= favoriteItems.get(j).getTitle()
                                        .length()) {
                                    if (edittext.getText().toString().length() >= 2) {
                                        if (favoriteItems.get(j)
                                                .getTitle()
                                                .toLowerCase()
                                                .contains(query)) {
                                            favoriteList.add(favoriteItems.get(j));
                                        }
                                    } else {
                                        if (favoriteItems.get(j)
                                                .getTitle()
                                                .toLowerCase()
                                                .contains(query)) {
                                            favoriteList.add(favoriteItems.get(j));
                                        }
                                    }
                                }
                            }
                            listView.setAdapter(new FavoritesAdapter(baseActivity, favoriteList));
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }

                    });

                    String cancel = null;
                    try {
                        cancel = getResources().getString(ResourceHelper.getStringId("cancel"));
                    } catch (ResourceHelper.ResourceNotFoundException e) {
                        e.printStackTrace();
                    }

                    builder.setNegativeButton(cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                } catch (Exception ignored) {
                }
                // The dialog shown here replaces the Dialog built above, so the item click
                // dismisses the dialog that is visible.
                favoritesDialog = builder.show();
            } else {
                String title = null;
                String message = null;
                String yes = null;
                try {
                    title = getResources().getString(ResourceHelper.getStringId("mp_favorites"));
                    message = getResources().getString(ResourceHelper.getStringId("mp_nofavorites"));
                    yes = getResources().getString(ResourceHelper.getStringId("dialog_yes"));
                } catch (ResourceHelper.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
                new AlertDialog.Builder(activity)
                .setIcon(
                        getResources().getIdentifier(
                                "smartmaps", "drawable",
                                activity.getPackageName()))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        } catch (Exception ex) {

        }
    }
    /**
     * Non-cancelable prompt shown after location permission is refused. It leads to this app's
     * system settings page, where the permission can be granted.
     */
    private void showSettingsPrompt() {
        try {
            final String packageName = baseActivity.getPackageName();
                    String message = getResources().getString(ResourceHelper.getStringId("location_services_disabled_header"))
                            + ". " + getResources().getString(ResourceHelper.getStringId("location_services_disabled_message"));

            new AlertDialog.Builder(activity)
                    .setIcon(ResourceHelper.getDrawableId("smartmaps"))
                    .setTitle(ResourceHelper.getStringId("onboarding_storage_permissions_title"))
                    .setMessage(message)
                    .setPositiveButton(ResourceHelper.getStringId("action_settings"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", packageName, null);
                            intent.setData(uri);
                            startActivityForResult(intent, requestCodeSettings);
                        }
                    })
                    .setNegativeButton(ResourceHelper.getStringId("dialog_exit"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setCancelable(false).show();
        } catch (Exception ex) {

        }
    }

    /**
     * Tile size and overdraw come from the first map view's model. The last argument makes the
     * cache persistent, so rendered tiles are kept across runs.
     */
    protected void createTileCache() {
        tileCache = AndroidUtil.createTileCache(activity, getCacheName(),
                mapViews.get(0).getModel().displayModel.getTileSize(), getCacheSizeFactor(),
                mapViews.get(0).getModel().frameBufferModel.getOverdrawFactor(), true);
    }

    /**
     * Removes each layer and calls onDestroy on it. onStop and loadMapData rely on this so that
     * rebuilt layers never join old ones.
     */
    protected void clearLayers() {
        for (LayerManager l:layerManagers) {
            for (Layer w: l.getLayers()) {
                l.getLayers().remove(w);
                w.onDestroy();
            }
        }
    }

    /**
     * Fills mapViewPositions in the order of mapViews.
     */
    protected void collectMapPositions() {
        for (MapView mapView:mapViews) {
            mapViewPositions.add(mapView.getModel().mapViewPosition);
        }
    }

    protected void openSettings() {
        startActivity(new Intent(activity, QuickPrefsActivity.class));
    }

    /**
     * Registers mapView as the one map view and hooks up zoom reporting. The scale bar turned on
     * here is hidden again by loadMapData.
     */
    protected void setupMapView() {
        mapView.setClickable(true);
        mapView.getMapScaleBar().setVisible(true);
        mapView.setBuiltInZoomControls(false);

        mapViews.add(mapView);

        // The same position model is passed as both arguments. Only onChange is overridden, and it
        // reports the zoom level.
        positionObserver = new MapViewPositionObserver(
                mapView.getModel().mapViewPosition,
                mapView.getModel().mapViewPosition) {
            @Override
            public void onChange() {
                onZoomChanged(mapView.getModel().mapViewPosition.getZoomLevel());
            }
        };

    }

    /**
     * Order matters here: setupMapView fills mapViews before positions and layer managers are
     * collected, and createTileCache reads mapViews.get(0). Each call counts one run, and the
     * rating prompt may follow.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showProgress();

        if (settings == null) {
            settings = OfflineMapSettings.getInstance(activity);
        }
        setupMapView();

        collectMapPositions();
        collectLayerManagers();

        createTileCache();

        initGpsDialog();

        // The increased count is saved before the prompt check.
        settings.runCount++;
        settings.saveSettings(activity);
        // runCount above 3 means the prompt first appears on the fourth run, and on every run
        // after it while online and until one of the two flags is set.
        if ((!settings.notLikeThisApp && !settings.rememberRateUs) && (settings.runCount > 3)) {
            if (NetworkUtils.isOnline( activity )) {
                try {
                    new AlertDialog.Builder(activity)
                            .setIcon(ResourceHelper.getMipmapId("mapof"))
                            .setTitle(ResourceHelper.getStringId("app_name"))
                            .setMessage(getResources().getString(ResourceHelper.getStringId("app_like")) + " " + getResources().getString(ResourceHelper.getStringId("app_name")) + "?")
                            .setPositiveButton(getResources().getString(ResourceHelper.getStringId("dialog_yes")), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        new AlertDialog.Builder(activity)
                                                .setIcon(ResourceHelper.getMipmapId("mapof"))
                                                .setTitle(ResourceHelper.getStringId("app_thankyou"))
                                                .setMessage(
                                                        getResources().getString(ResourceHelper.getStringId("app_likemessage1")) +
                                                                getResources().getString(ResourceHelper.getStringId("app_name")) +
                                                                getResources().getString(ResourceHelper.getStringId("app_likemessage2")))
                                                .setPositiveButton(ResourceHelper.getStringId("dialog_rate"), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                                            intent.setData(Uri.parse("market://details?id=" + getResources().getString(ResourceHelper.getStringId("app_package_name"))));
                                                            startActivity(intent);
                                                        } catch (Exception e) {
                                                            //In case of not Installed Google PlayStore
                                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                                            try {
                                                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getResources().getString(ResourceHelper.getStringId("app_package_name"))));
                                                            } catch (ResourceHelper.ResourceNotFoundException e1) {
                                                                e1.printStackTrace();
                                                            }
                                                            startActivity(intent);
                                                        }
                                                        // Rating, through either the market scheme or the
                                                        // web page, stops future prompts.
                                                        settings.rememberRateUs = true;
                                                        settings.saveSettings(activity);
                                                    }
                                                })
                                                .setNeutralButton(ResourceHelper.getStringId("app_remindmelater"), new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                })
                                                .setNegativeButton(ResourceHelper.getStringId("app_nothanks"), new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        // No thanks also stops the prompts. Remind-me-later
                                                        // sets nothing, so the prompt returns on the next
                                                        // run.
                                                        settings.rememberRateUs = true;
                                                        settings.saveSettings(activity);
                                                    }
                                                }).show();
                                    } catch (ResourceHelper.ResourceNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(ResourceHelper.getStringId("dialog_no"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Answering no sets the dislike flag, which ends the prompts,
                                    // and opens an e-mail chooser.
                                    settings.notLikeThisApp = true;
                                    settings.saveSettings(activity);
                                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                            "mailto", "support@vendor.example", null));
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                                    startActivity(Intent.createChooser(emailIntent, "Complete action using"));
                                }
                            }).show();
                } catch (ResourceHelper.ResourceNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // Zoom buttons act on the first position model. updateZoomButtons keeps their enabled
        // state in step with the zoom level.
        zoomInButton.setOnClickListener(new View.OnClickListener() {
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

        hideProgress();
    }

    /**
     * Stores the host as both Activity and BaseActivity, along with the display density and the
     * listener. The BaseActivity cast throws ClassCastException for any other host; the listener
     * cast is rethrown with a readable message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.baseActivity = (BaseActivity) activity;
        this.density = activity.getResources().getDisplayMetrics().density;

        try {
            listener = (MapFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement MapFragmentListener");
        }

        if (settings == null) settings = OfflineMapSettings.getInstance(activity);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates improved_map_main and wires the buttons and drawer. A failed resource lookup is
     * printed and the view is returned as far as it got, or null if inflation itself failed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.log("ImprovedMapFragment.onCreateView");

        View view = null;
        try {
            view = inflater.inflate(ResourceHelper.getLayoutId("improved_map_main"), container, false);

            if (view != null) {
                this.progressBar = (SmartProgressBar) view.findViewById(ResourceHelper.getId("smartProgressBar"));
                this.drawerLayout = (DrawerLayout) view.findViewById(ResourceHelper.getId("mainDrawer"));
                this.mapView = (MapView) view.findViewById(ResourceHelper.getId("mapView"));
                this.searchButton = (ImageButton) view.findViewById(ResourceHelper.getId("imageSearch"));
                this.zoomSlider = (ImageView) view.findViewById(ResourceHelper.getId("zoomSlider"));
                this.zoomInButton = (ImageView) view.findViewById(ResourceHelper.getId("zoomin"));
                this.zoomOutButton = (ImageView) view.findViewById(ResourceHelper.getId("zoomout"));
                this.myPlaceButton = (ImageButton) view.findViewById(ResourceHelper.getId("imageMyPlace"));
                this.measureButton = (ImageButton) view.findViewById(ResourceHelper.getId("imageMeasure"));
                this.measureClearButton = (ImageButton) view.findViewById(ResourceHelper.getId("imageButtonMeasureClear"));
                this.infoButton = (ImageButton) view.findViewById(ResourceHelper.getId("imageButtonInfo"));
                this.drawerList = (ListView) view.findViewById(ResourceHelper.getId("list_slidermenu"));

                // onMapSelected and setPositions always fire. The search refreshes and the switch
                // to the search tab happen only when maps exist.
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (locationOverlay != null)
                            locationOverlay.setCenterOnFix(false);

                        listener.onMapSelected(currentMap);
                        listener.setPositions(mapViewPositions);
                        if (mapCount != 0) {
                            listener.refreshPoiSearch();
                            listener.refreshAddressSearch();
                            listener.showSearchTab();
                        }
                    }
                });
                zoomSlider.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDrawer();
                    }
                });
                myPlaceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ActivateMyPlace(v);
                        } catch (ResourceHelper.ResourceNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                measureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivateMeasure(v);
                    }
                });
                measureClearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivateMeasure(v);
                    }
                });
                infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialog(v);
                    }
                });

                //drawer for search
                this.drawerItems = getResources().getStringArray(ResourceHelper.getArrayId("nav_drawer_items"));
                // Icons come from a typed array so each item's drawable id can be read by index,
                // with -1 for an item that has none.
                this.drawerIcons = getResources().obtainTypedArray(ResourceHelper.getArrayId("nav_drawer_icons"));

                this.drawerEntries = new ArrayList<>();
                // The first four entries are fixed. The purchase entry is added only while ads are
                // enabled, which keeps positions aligned with DrawerItemClickListener.
                if (this.drawerItems != null && drawerIcons != null) {
                    this.drawerEntries.add(new DrawerItem(drawerItems[0], drawerIcons.getResourceId(0, -1)));
                    this.drawerEntries.add(new DrawerItem(drawerItems[1], drawerIcons.getResourceId(1, -1)));
                    this.drawerEntries.add(new DrawerItem(drawerItems[2], drawerIcons.getResourceId(2, -1)));
                    this.drawerEntries.add(new DrawerItem(drawerItems[3], drawerIcons.getResourceId(3, -1)));
                    if (! settings.adsDisabled)
                        this.drawerEntries.add(new DrawerItem(drawerItems[4], drawerIcons.getResourceId(4, -1)));
                }
                // Recycle the typed array
                drawerIcons.recycle();

                // Setting the nav drawer list item click listener
                drawerList.setOnItemClickListener(new DrawerItemClickListener());
                //sets the nav drawer list adapter to the nav drawer
                drawerAdapter = new DrawerAdapter(this.activity, drawerEntries);
                // The adapter shows drawerEntries in order, so list positions match the switch
                // cases.
                drawerList.setAdapter(drawerAdapter);

                // nav drawer toggle enabling
                drawerToggle = new ActionBarDrawerToggle(
                        activity,
                        this.drawerLayout,
                        ResourceHelper.getStringId("app_name"),
                        ResourceHelper.getStringId("app_name")
                ) {
                    // The ad is hidden while the drawer is open and shown again when it closes.
                    @Override
                    public void onDrawerOpened(View view) {
                        if (adView != null) adView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onDrawerClosed(View v) {
                        if (adView != null) adView.setVisibility(View.VISIBLE);

                    }
                };

                drawerLayout.setDrawerListener(drawerToggle);

                // Unlocked, so the drawer can be swiped open as well as opened through the zoom
                // slider button.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            boolean m_disable = settings.adsDisabled;
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Releases what the fragment holds: the ad, the routing graph, the tile cache, the map views
     * and positions, the overlay and the wake lock. Errors in the first group are swallowed so the
     * rest still runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (adView != null) adView.destroy();
            if (graphHopper != null) graphHopper.close();
            graphHopper = null;
            purgeTileCache();
            // Views first: a zoom animation cut short by destroyMapPositions keeps the map's drawing thread from ever releasing its frame, and MapView.destroy waits for that frame.
            destroyMapViews();
            destroyMapPositions();
        } catch (Exception ex) {

        }

        if (locationOverlay != null)
            locationOverlay.release();

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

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

    /**
     * Saves the view position and map kind for the next loadMapData and stops location tracking.
     * The position is saved only when a map is loaded.
     */
    @Override
    public void onPause() {
        try {
            // Also resets the measure buttons.
            clearMeasurement();

            if (settings != null && currentMap != null && mapViewPositions != null && mapViewPositions.get(0) != null) {
                savedPosition = mapViewPositions.get(0).getMapPosition();
                savedMapId = currentMap.kind;
            }
            if (locationOverlay != null)
                locationOverlay.stopTracking();
        } catch (Exception e) {
        }
        if (adView != null) adView.pause();
        super.onPause();
    }

    /**
     * An empty result means the request was interrupted and is ignored. A result without location
     * permission leads to showSettingsPrompt.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length == 0) {
            return;
        }

        if (!PermissionHelper.parseResults(permissions, grantResults).hasLocation()) {
            showSettingsPrompt();
        }
    }

    /**
     * Restarts the tracking that onPause stopped; onStart has already run loadMapData by this
     * point.
     */
    @Override
    public void onResume() {
        DebugLog.log("ImprovedMapFragment.onResume");
        super.onResume();

        if (adView != null) adView.resume();

        if (locationOverlay != null)
            locationOverlay.startTracking(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Each start rebuilds the map through loadMapData, which pairs with onStop's clearLayers.
     */
    @Override
    public void onStart() {
        DebugLog.log("ImprovedMapFragment.onStart");
        super.onStart();

        loadMapData();
    }

    /**
     * Destroys all layers, which the next onStart rebuilds, then stops tracking and releases the
     * wake lock.
     */
    @Override
    public void onStop() {
        try {
            clearLayers();
        } catch (Exception ex) {

        }
        super.onStop();

        if (locationOverlay != null)
            locationOverlay.stopTracking();
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
}
