package location.overlay;

import android.content.ContentResolver;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import app.geosearch.RotatableMarker;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import resources.ResourceHelper;

import org.prirerel.mapyourtown.TownMapApplication;
import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.model.IMapViewPosition;

import util.DebugLog;

/**
 * A layer class which uses the android location services for displaying user positions
 */
public class LocationOverlay extends Layer implements LocationListener, com.google.android.gms.location.LocationListener, ResultCallback<Status>, GpsStatus.Listener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final GraphicFactory graphicFactory = AndroidGraphicFactory.INSTANCE;
    private final RotatableMarker locationMarker;
    private final Circle accuracyCircle;
    private final byte zoomLevel = 10;
    private final LocationManager locationManager;
    private boolean centerOnNextFix;
    private boolean centerOnFix;
    private final IMapViewPosition mapPosition;
    private boolean gpsFixed, satelliteTracking, hasFix, running, useFused, useFallback;
    private long lastFixTime;
    private double latitude, longitude;
    private float accuracy;
    private float minDistance = 0;
    private long minTime = 0;
    private Location bestLocation;
    private Location connectedLocation;

    private LocationOverlayListener listener;

    //Used for calculation of corrected accuracy
    private List<Float> recentAccuracies = new LinkedList<>();

    // GPS specific variables
    private double gpsLatitude = 0f;
    private double gpsLongitude = 0f;
    private float gpsAccuracy = 0f;
    private double networkLatitude = 0f;
    private double networkLongitude = 0f;
    private float networkAccuracy = 0f;
    private double fusedLatitude = 0f;
    private double fusedLongitude = 0f;
    private float fusedAccuracy = 0f;

    private int satelliteCount = 0, usedSatelliteCount = 0, speedKmh = 0;
    private float averageAccuracy = 0;
    Context context;

    // Google API specific variables
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    /**
     * Milliseconds. maxTimeDelta is 60 000 ms: fixes more than a minute apart are judged by age
     * alone.
     */
    private long interval = 500, fastestInterval = 250, staleFixAge = 1000 * 60 * 2, maxTimeDelta = 1000*60;
    private FusedLocationProviderApi fusedApi = LocationServices.FusedLocationApi;
    private boolean suspended;
    GnssStatus.Callback gnssCallback;

    /**
     * @param context    The android context
     * @param mapPosition Needed for centering the map
     * @param bitmap     An image to position arrow image at the accuracy circle.
     * @param fillPaint  Paint for highlighting the circle
     * @param strokePaint Paint for indicating the border of accuracy circle
     * @param useFused Use the Google Fused Location API
     * @param useFallback Fallback on android location API if Google API doesn't connect.
     */
    public LocationOverlay(Context context, IMapViewPosition mapPosition, Bitmap bitmap, Paint fillPaint,
                           Paint strokePaint, boolean useFused, boolean useFallback) {
        this.useFused = useFused;
        this.useFallback = useFallback;
        this.context = context;

        // A nonzero result means Play services are not usable, so the platform providers are used
        // instead.
        if(useFused && GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) { // Google Play services aren't available.
            this.useFused = false;
            this.useFallback = true;
        }

        try {
            // The context must implement LocationOverlayListener; otherwise construction fails
            // with a ClassCastException naming the context.
            this.listener = (LocationOverlayListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement LocationOverlayListener");
        }

        this.mapPosition = mapPosition;
        locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // Marker and circle start without a position and get one on the first fix.
        locationMarker = new RotatableMarker(null, bitmap, 0, 0);
        accuracyCircle = new Circle(null, 0, fillPaint, strokePaint);

        if(useFused) {
            setupGoogleApi();
        }

        // API 24 and up uses the GNSS callback; older releases use the GpsStatus listener
        // implemented by this class.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    if( locationManager == null ) return;

                    if(!satelliteTracking) {
                        return;
                    }

                    int usedSatelliteCount = 0;
                    int satelliteCount = status.getSatelliteCount();

                    // Any satellite used in a fix sets hasFix and gpsFixed; this callback never
                    // clears them.
                    for (int i = 0; i < satelliteCount; i++) {
                        if(status.usedInFix(i)) {
                            usedSatelliteCount++;
                            hasFix = true;
                            gpsFixed = true;
                        }
                    }

                    LocationOverlay.this.satelliteCount = satelliteCount;
                    LocationOverlay.this.usedSatelliteCount = usedSatelliteCount;
                    listener.onSatelliteInfoChanged();
                }
            };

            locationManager.registerGnssStatusCallback(gnssCallback);
        }
        else {
            locationManager.addGpsStatusListener(this);
        }
    }

    /**
     * @param context     The android context
     * @param mapPosition Needed for centering the map
     * @param bitmap      An image to position arrow image at the accuracy circle.
     * @param useFused Use the Google Fused Location API
     * @param useFallback Fallback on android location API if Google API doesn't connect.
     */
    public LocationOverlay(Context context, IMapViewPosition mapPosition, Bitmap bitmap, boolean useFused, boolean useFallback) {
        this(context, mapPosition, bitmap, createFillPaint(), createStrokePaint(), useFused, useFallback);
    }

    private boolean equalStrings(String string1, String string2) {
        // Null-safe equality: two nulls are equal, a null and a non-null are not.
        return string1 == null ? string2 == null : string1.equals(string2);
    }

    public static LatLong toLatLong(Location location) {
        return new LatLong(location.getLatitude(), location.getLongitude());
    }

    /**
     * Keeps a running mean of the last 10 samples. Example: samples 5, 10 and 15 give 10; an 11th
     * sample drops the oldest. The list is never empty at the division because a sample was just
     * added.
     */
    private void addAccuracySample(float newAccuracy) {
        // add a new value to our list
        recentAccuracies.add(newAccuracy);

        // maintain a list of only last x values, we don't want to smooth
        // forever.
        if (recentAccuracies.size() > 10) {
            recentAccuracies.remove(0);
        }

        // calculate the new average
        float total = 0;

        for (Float accuracy : recentAccuracies) {
            total += accuracy;
        }

        averageAccuracy = total / recentAccuracies.size();
    }


    /**
     * Starts location updates
     *
     * @return if location updates are available
     */
    private synchronized boolean startLocationUpdates() {
        // Stop listening if already updates are active; the Google client is left as it is.
        locationManager.removeUpdates(this);
        boolean providerFound = false;

        List<String> providers = locationManager.getProviders(true);

        for (String provider : providers) {
            // Only the GPS and network providers are used; any other enabled provider is ignored.
            if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, minTime, minDistance, this);
                providerFound = true;
            }
        }
        // running is true only if at least one provider was registered.
        running = providerFound;
        return providerFound;
    }

    private static Paint createFillPaint() {
        // Translucent blue (alpha 48 of 255) fill and a more opaque blue border 2 wide.
        return createPaint(graphicFactory.createColor(48, 0, 0, 255),
                0, Style.FILL);
    }

    private static Paint createStrokePaint() {
        return createPaint(graphicFactory.createColor(160, 0, 0, 255),
                2, Style.STROKE);
    }

    private static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = graphicFactory.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    /**
     * @return true if the location provider is enabled, false if not enabled.
     */
    public synchronized boolean isGpsEnabled() {
        if (locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            return false;
        }
    }

    /**
     * Returns location mode status.
     * But this mode must be set, in order for location services to work.
     * @return true if location mode is set, or false if not.
     */
    public synchronized boolean isLocationModeEnabled() {
        ContentResolver contentResolver = TownMapApplication.getInstance().getContentResolver();
        boolean mode;
        int locationMode;

        try {
            // A missing setting counts as location mode off.
            locationMode =  Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE);
            mode = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            mode = false;
        }

        return mode;
    }

    /**
     * @return true if the network provider is enabled, false if not enabled.
     */
    public synchronized boolean isNetworkEnabled() {
        if (locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } else {
            return false;
        }
    }

    /**
     * Callback function for google fused location API
     */
    @Override
    public void onResult(Status status) {
        String statusStr;
        // Only success, cancel and interrupt are logged; resolvable and other failures return
        // silently.
        if (status.isSuccess()) {
            statusStr = "Success!";
        } else if (status.hasResolution()) {
            return;
        } else if (status.isCanceled()) {
            statusStr = "Canceled";
        } else if (status.isInterrupted()) {
            statusStr = "Interrupted";
        } else {
            return;
        }

        Log.v("LocationOverlay", statusStr);
    }

    /**
     * Sets minimum distance to get callbacks.
     *
     * @param minDistance Distance in metres.
     */
    public void setMinDistance(float minDistance) {

        // Read only by startLocationUpdates, so it takes effect on the next registration.
        this.minDistance = minDistance;
    }

    /**
     * Sets minimum time interval to get callbacks.
     *
     * @param minTime Time interval in milliseconds.
     */
    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    /**
     * Updates the position automatically to gps fix positions.
     *
     * @param centerOnFix true If updates should be performed, false otherwise.
     */
    synchronized public void setCenterOnFix(boolean centerOnFix) {
        this.centerOnFix = centerOnFix;
    }

    /**
     * Sets the flag for satellite tracking.
     *
     * @param satTracking true if satellites should be counted, false otherwise.
     */
    public synchronized void setSatelliteTracking(boolean satTracking) {
        satelliteTracking = satTracking;
    }

    protected void connectGoogleApi() {

        // Connects only if the client is neither connected nor connecting. running becomes true
        // even without a client, so drawing goes ahead.
        if(apiClient!=null) {
            if(!apiClient.isConnected() && !apiClient.isConnecting()) {
                apiClient.connect();
            }
        }
        running = true;
    }

    protected void disconnectGoogleApi() {

        if(apiClient != null) {
            if (apiClient.isConnected()) {
                try {
                     // Failures during removal or disconnect are swallowed. running is cleared
                     // only when a client exists.
                     fusedApi.removeLocationUpdates(apiClient, this);
                     apiClient.disconnect();
                } catch (Exception e) {}
            }
            running = false;
        }
    }

    /**
     * Draw method for layer objects
     */
    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // Nothing is drawn until tracking has started.
        if (!running) {
            return;
        }
        accuracyCircle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        locationMarker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
    }

    /**
     * Removes the fused location updates and disconnects the Google API
     * client two seconds later.
     */
    public synchronized void scheduleDisconnect() {
        try {
            if(apiClient != null) {
                if(apiClient.isConnected() || apiClient.isConnecting()) {
                    // Updates are removed at once; the client itself is disconnected, unregistered
                    // and set to null two seconds later on a separate thread. After that,
                    // connectGoogleApi does nothing until setupGoogleApi builds a new client.
                    fusedApi.removeLocationUpdates(apiClient, this);
                }

                ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LocationOverlay.this) {
                            if(apiClient != null) {
                                if (apiClient.isConnected()) {
                                    apiClient.disconnect();
                                }
                                apiClient.unregisterConnectionCallbacks(LocationOverlay.this);
                                apiClient.unregisterConnectionFailedListener(LocationOverlay.this);
                                apiClient = null;
                            }
                        }
                    }
                }, 2, TimeUnit.SECONDS);
                // The pool's thread ends once the delayed task has run.
                executor.shutdown();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops location updates with the location manager.
     */
    public synchronized void stopLocationUpdates() {
        // Platform updates are removed while running is true, before disconnectGoogleApi clears it;
        // the Google client is always disconnected.
        if (running) {
            running = false;
            locationManager.removeUpdates(this);
        }
        disconnectGoogleApi();
    }

    /**
     * Stops tracking the location: fused and platform updates end until startTracking.
     */
    public synchronized void stopTracking() {
        stopLocationUpdates();
    }

    /**
     * Final cleanup when the map goes away: stops the updates, unregisters the satellite status
     * callback, lets the Google client go and frees the marker.
     */
    public synchronized void release() {
        stopLocationUpdates();
        if (gnssCallback != null) {
            locationManager.unregisterGnssStatusCallback(gnssCallback);
        } else {
            locationManager.removeGpsStatusListener(this);
        }
        scheduleDisconnect();
        locationMarker.onDestroy();
    }

    /**
     * Starts tracking the location.
     *
     * @param centerOnStartPosition true if the map should be centered on the next fix.
     * @return false if the fallback is used and no location provider is available, true otherwise.
     */
    public synchronized boolean startTracking(boolean centerOnStartPosition) {

        connectGoogleApi();

        if(useFallback) {
            // With the fallback, a missing provider returns false before centering and the display
            // models are set.
            if(!startLocationUpdates()) {
                return false;
            }
        }

        this.centerOnNextFix = centerOnStartPosition;
        // The layer's display model is handed to the circle and marker only here.
        this.accuracyCircle.setDisplayModel(this.displayModel);
        this.locationMarker.setDisplayModel(this.displayModel);
        return true;
    }

    /**
     * Determines whether one location reading is better than the current
     * location estimate
     *
     * @param location
     *            The new Location that you want to evaluate
     * @param currentBestLocation
     *            The current Location fix, to which you want to compare the new
     *            one
     */
    protected Location chooseBetterLocation(Location location, Location currentBestLocation) {
        // Returns the preferred of two fixes; a null argument yields the other one. Example: a fix
        // 90 s newer wins outright, and one 90 s older loses outright.
        if (currentBestLocation == null) {
            return location; // A new location is always better than no location
        } else if ( location == null) {
            return currentBestLocation;
        }

        try {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > maxTimeDelta;
            boolean isSignificantlyOlder = timeDelta < -maxTimeDelta;
            boolean isNewer = timeDelta > 0;

            // If it's been more than maxTimeDelta since the current location,
            //use the new location because the user has likely moved.
            if (isSignificantlyNewer) {
                return location;
                // If the new location is more than maxTimeDelta older, it must be
                // worse
            } else if (isSignificantlyOlder) {
                return currentBestLocation;
            }

            // Check whether the new location fix is more or less accurate
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            // Example: a newer fix from the same provider that is 100 m worse is taken; one that
            // is 200 m worse is not.
            boolean isSignificantlyLessAccurate = accuracyDelta > 160;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = equalStrings(location.getProvider(), currentBestLocation.getProvider());

            // Determine location quality using a combination of timeliness and accuracy
            if (isMoreAccurate) {
                return location;
            } else if (isNewer && !isLessAccurate) {
                return location;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                return location;
            }
            else {
                return currentBestLocation;
            }
        } catch (Exception e) {
            // If comparing fails, the new fix is preferred.
            return location;
        }
    }

    public synchronized void onConnected(Bundle bundle ) {
        DebugLog.log("Google onConnected.");

        // A reconnect after suspension takes the listener out of fallback mode.
        if(suspended) {
            suspended = false;
            listener.setFallbackMode(false);
        }

        try {
            PendingResult<Status> pendingResult = fusedApi.requestLocationUpdates(apiClient, locationRequest, this);
            pendingResult.setResultCallback(this);
        }
        catch(Exception e) {}

        // Seeds the stored position from the last fused fix, but this causes no redraw and no
        // listener call until the next update.
        Location location = fusedApi.getLastLocation(apiClient);

        if(location != null) {
            bestLocation = location;
            latitude = bestLocation.getLatitude();
            longitude = bestLocation.getLongitude();
            lastFixTime = bestLocation.getTime();
            accuracy = location.getAccuracy();
            connectedLocation = location;
            fusedAccuracy = location.getAccuracy();
            fusedLatitude = location.getLatitude();
            fusedLongitude = location.getLongitude();
        }
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
        DebugLog.log("Google onConnectionFailed. Fall back provider. ConnResult " + connectionResult);
        suspended = false;
        listener.setFallbackMode(true);
        startLocationUpdates();
    }

    public void onConnectionSuspended(int cause) {
        String reason = "";

        // Other causes are logged with an empty reason.
        if(cause == CAUSE_NETWORK_LOST) {
            reason = "Connection lost.  Cause: Network Lost.";
        }
        else if (cause == CAUSE_SERVICE_DISCONNECTED) {
            reason = "Connection lost.  Reason: Service Disconnected";
        }

        DebugLog.log("Google onConnectionSuspended. " + reason);
        // Suspension puts the listener into fallback mode until onConnected runs.
        suspended = true;
        listener.setFallbackMode(true);
    }

    /**
     * Callback if the context has been destroyed. Cleanup resources.
     */
    @Override
    public void onDestroy() {
        if (gnssCallback != null) {
            locationManager.unregisterGnssStatusCallback(gnssCallback);
        } else {
            locationManager.removeGpsStatusListener(this);
        }
        locationMarker.onDestroy();
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Start and stop events reach the listener even when satellite tracking is off.
        if( locationManager != null) {
            if(event == GpsStatus.GPS_EVENT_STARTED || event == GpsStatus.GPS_EVENT_STOPPED) {
                listener.onGpsStateChanged();
            }
        }

        if( locationManager == null ) return;

        if(!satelliteTracking) {
            return;
        }

        // With null, the manager creates a new status object on each call.
        GpsStatus gpsStatus = locationManager.getGpsStatus(null);

        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                gpsFixed = true;
                hasFix = false;
                break;

            case GpsStatus.GPS_EVENT_FIRST_FIX:
                gpsFixed = true;
                hasFix = true;
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // A fix counts as current for 10 s. Example: a last fix 12 s ago gives false.
                hasFix = (System.currentTimeMillis() - lastFixTime) < 10000;
                gpsFixed = true;
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                hasFix = false;
                gpsFixed = false;
                break;

            default:
                // Other events leave the satellite counts untouched.
                return;
        }

        int satelliteCount = 0, activeSatelliteCount = 0;
        for(GpsSatellite satellite : gpsStatus.getSatellites()) {
            satelliteCount++;

            if(satellite.usedInFix()) {
                activeSatelliteCount++;
            }
        }

        this.satelliteCount = satelliteCount;
        this.usedSatelliteCount = activeSatelliteCount;
        listener.onSatelliteInfoChanged();
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location == null) {
            return;
        }

        // Per-provider fields record the raw fix, with 0 when no accuracy is given. Other
        // providers update none of them but still take part in choosing the best fix.
        if("fused".equalsIgnoreCase(location.getProvider())) {
            this.fusedLatitude = location.getLatitude();
            this.fusedLongitude = location.getLongitude();

            if(location.hasAccuracy()) {
                this.fusedAccuracy = location.getAccuracy();
            }
            else {
                this.fusedAccuracy = 0;
            }
        }
        else if(LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            this.gpsLatitude = location.getLatitude();
            this.gpsLongitude = location.getLongitude();

            if(location.hasAccuracy()) {
                this.gpsAccuracy = location.getAccuracy();
            }
            else {
                this.gpsAccuracy = 0;
            }
        }
        else if(LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
            this.networkLatitude = location.getLatitude();
            this.networkLongitude = location.getLongitude();

            if(location.hasAccuracy()) {
                this.networkAccuracy = location.getAccuracy();
            }
            else {
                this.networkAccuracy = 0;
            }
        }

        bestLocation = chooseBetterLocation(location, bestLocation);

        try {
            lastFixTime = bestLocation.getTime();
            latitude = bestLocation.getLatitude();
            longitude = bestLocation.getLongitude();

            if(bestLocation.hasAccuracy()) {
                if(satelliteTracking) {
                    // The sample is the new fix's accuracy, not the kept best one, and is taken
                    // only while satellites are tracked.
                    addAccuracySample(location.getAccuracy());
                }
                accuracy = bestLocation.getAccuracy();
            } else {
                accuracy = 0;
            }
        }
        catch(Exception e) {
            // If reading the best fix fails, the new fix replaces it.
            bestLocation = location;
        }

        if(satelliteTracking) {
            speedKmh = 0;
            if (bestLocation.hasSpeed()) {
                // m/s to km/h, truncated. Example: 10 m/s gives 36.
                speedKmh = (int) (bestLocation.getSpeed() * 3600.0f / 1000.0f);
            }
            listener.onSatelliteInfoChanged();
        }

        // Marker and circle change under the same lock as draw, so a frame never mixes old and new
        // values.
        synchronized (this) {
            LatLong latLong = toLatLong(bestLocation);
            locationMarker.setLatLong(latLong);
            locationMarker.latLong = latLong;

            if (bestLocation.hasBearing()) {
                // The bearing is shifted by 45 degrees before it is stored; a heading of 90 gives
                // 45.
                locationMarker.bearing = bestLocation.getBearing() - 45;
            }

            accuracyCircle.setLatLong(latLong);
            // The radius is capped at 40 m, and an unknown accuracy (0) also draws 40. Example: 12
            // gives 12, 75 gives 40.
            if (bestLocation.getAccuracy() != 0) {
                if (bestLocation.getAccuracy() < 40) {
                    accuracyCircle.setRadius(bestLocation.getAccuracy());
                } else {
                    accuracyCircle.setRadius(40);
                }
            } else {
                accuracyCircle.setRadius(40);
            }

            if (centerOnNextFix || this.centerOnFix) {
                // The one-shot request is cleared even when the fix is 25 m or coarser and no
                // animation happens.
                centerOnNextFix = false;
                if (bestLocation.getAccuracy() < 25) {
                    mapPosition.animateTo(latLong);
                }
            }

            requestRedraw();
        }

        // The listener is called outside the lock.
        listener.onLocationChanged(bestLocation);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Re-registers with the remaining providers; the Google client is left as it is.
        startLocationUpdates();
        listener.onProviderDisabled(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        startLocationUpdates();
        listener.onProviderEnabled(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        String statusString;

        switch (status) {
            case LocationProvider.AVAILABLE:
                statusString = "Status Changed: GPS Available";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                statusString = "Location Status Changed: GPS Temporarily Unavailable";
                break;
            case LocationProvider.OUT_OF_SERVICE:
                statusString = "Location Status Changed: GPS Out of Service";
                break;
            default:
                return;
        }
        Log.d("LocationOverlay", statusString);
    }

    public String getGpsStatusText() {
        try {
            String str;

            // Checked in order: disabled, acquiring (no fix and at most 3 used satellites), then
            // average accuracy bands of 10, 30 and 100 m. Example: an average of 25 gives Fair.
            if(!gpsFixed) {
                str = context.getResources().getString(ResourceHelper.getStringId("gpsinfo_Status_Disabled"));
            }
            else if(!hasFix && usedSatelliteCount <= 3) {
                str = context.getResources().getString(ResourceHelper.getStringId("gpsinfo_Status_Fix"));
            }
            else if(averageAccuracy <= 10) {
                str = context.getResources().getString(ResourceHelper.getStringId("gpsinfo_Status_Good"));
            }
            else if(averageAccuracy <= 30) {
                str = context.getResources().getString(ResourceHelper.getStringId("gpsinfo_Status_Fair"));
            }
            else if(averageAccuracy <= 100) {
                str = context.getResources().getString(ResourceHelper.getStringId("gpsinfo_Status_Bad"));
            }
            else {
                str = context.getResources().getString(ResourceHelper.getStringId("gpsinfo_Status_Unusable"));
            }
            return str;
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
            // A missing string resource yields an empty text.
            return "";
        }
    }

    public synchronized Location getLastGpsLocation() {
        // Returns null when there is no location manager.
        return locationManager != null ? locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
    }

    public synchronized Location getLastNetworkLocation() {
        return locationManager != null ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
    }

    public synchronized double getLatitude() {
        return latitude;
    }

    public synchronized double getLongitude() {
        return longitude;
    }

    public synchronized int getSatelliteCount() {
        return satelliteCount;
    }

    public synchronized int getUsedSatelliteCount() {
        return usedSatelliteCount;
    }

    public synchronized int getSpeedKmh() {
        return speedKmh;
    }

    /**
     * Sets up the location request and the Google API client if Google Play
     * services are available.
     */
    public void setupGoogleApi() {
        // The request is rebuilt on every call, but the client is built only once and reused.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setInterval(interval);
            locationRequest.setFastestInterval(fastestInterval);

            if(apiClient == null) {
                apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).build();
            }
        }
    }

    public interface LocationOverlayListener {
        void setFallbackMode(boolean fallback);
        void onLocationChanged(Location location);
        void onSatelliteInfoChanged();
        void onGpsStateChanged();
        void onProviderDisabled(String provider);
        void onProviderEnabled(String provider);
    }

}
