/*
 * Map layer that draws the device position as a RotatableMarker over a translucent blue circle
 * whose radius is the reported accuracy. enable registers the layer with the LocationManager for
 * GPS and network updates and hands the layer's display model to the marker and the circle. Each
 * fix then reaches onLocationChanged, which moves both drawn parts, may pan the map, and asks for
 * a redraw. draw paints only while providers are registered, and stopUpdates detaches the
 * listener. Enabling or disabling a provider restarts registration with the current minTime and
 * minDistance, so those setters only take effect at the next start.
 */
package app.geosearch;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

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

public class LocationLayer extends Layer implements LocationListener {
    private static final GraphicFactory graphicFactory = AndroidGraphicFactory.INSTANCE;

    private final Circle accuracyCircle;
    /**
     * Set by enable(center) and cleared by the first fix handled afterwards, whether or not that
     * fix was accurate enough to pan the map.
     */
    private boolean following;
    private Location lastLocation;
    /**
     * minDistance and minTime are read only when startUpdates registers the listener.
     */
    private float minDistance = 0;
    private long minTime = 0;
    private final RotatableMarker locationMarker;
    private final LocationManager locationManager;
    private final IMapViewPosition mapPosition;
    /**
     * True only while at least one GPS or network provider has this layer registered. It gates
     * both drawing and removeUpdates.
     */
    private boolean providersActive;
    /**
     * Unlike following, this flag is never cleared by onLocationChanged, so while it is true every
     * fix with accuracy under 25 m pans the map.
     */
    private boolean recenterPending;

    public LocationLayer(Context ctx, IMapViewPosition pos, Bitmap marker) {
        this(ctx, pos, marker, createFillPaint(), createStrokePaint());
    }

    public LocationLayer(Context ctx, IMapViewPosition mapPos, Bitmap marker, Paint circleFill, Paint circleStroke) {
        this.mapPosition = mapPos;
        this.locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Both parts start without a position. RotatableMarker.draw skips drawing until a fix sets
        // its latLong.
        this.locationMarker = new RotatableMarker(null, marker, 0, 0);
        this.accuracyCircle = new Circle(null, 0, circleFill, circleStroke);
    }

    /**
     * Starts registration from scratch: stopUpdates first drops any previous registration, then
     * only the enabled GPS and network providers are requested. It returns false, leaving
     * providersActive false, when neither of them is enabled.
     */
    private synchronized boolean startUpdates() {
        stopUpdates();
        boolean providerStarted = false;
        for (String provider : this.locationManager.getProviders(true)) {
            if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                this.locationManager.requestLocationUpdates(provider, this.minTime, this.minDistance, this);
                providerStarted = true;
            }
        }
        this.providersActive = providerStarted;
        return providerStarted;
    }

    private static Paint createFillPaint() {
        // createColor takes alpha first, so the fill is blue at alpha 48 and the stroke below is
        // the same blue at alpha 160.
        return createPaint(graphicFactory.createColor(48, 0, 0, 255), 0, Style.FILL);
    }

    private static Paint createStrokePaint() {
        return createPaint(graphicFactory.createColor(160, 0, 0, 255), 2, Style.STROKE);
    }

    private static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = graphicFactory.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    public static LatLong toLatLong(Location location) {
        return new LatLong(location.getLatitude(), location.getLongitude());
    }

    public synchronized void stopUpdates() {
        if (this.providersActive) {
            this.providersActive = false;
            this.locationManager.removeUpdates(this);
        }
    }

    /**
     * The display models are passed on only when updates actually start. On false the layer stays
     * inert and following keeps its old value.
     */
    public synchronized boolean enable(boolean center) {
        boolean started = false;
        synchronized (this) {
            if (startUpdates()) {
                this.following = center;
                this.accuracyCircle.setDisplayModel(this.displayModel);
                this.locationMarker.setDisplayModel(this.displayModel);
                started = true;
            }
        }
        return started;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        if (this.providersActive) {
            // The circle is drawn first so that the marker sits on top of it.
            this.accuracyCircle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
            this.locationMarker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        }
    }

    public void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public synchronized void setRecenter(boolean recenter) {
        this.recenterPending = recenter;
    }

    @Override
    public void onDestroy() {
        this.locationMarker.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (this) {
            this.lastLocation = location;
            LatLong latLong = toLatLong(location);
            this.locationMarker.setLatLong(latLong);
            // setLatLong updates the Marker superclass, but RotatableMarker.draw reads its own
            // public latLong field, so both must be set.
            this.locationMarker.latLong = latLong;
            if (location.hasBearing()) {
                // The stored rotation is the bearing minus 45 degrees. A fix without a bearing
                // keeps the previous rotation.
                this.locationMarker.bearing = location.getBearing() - 45.0f;
            }
            this.accuracyCircle.setLatLong(latLong);
            // Android reports an accuracy of 0 when a fix has none, so a fixed 40 m radius is used
            // in that case.
            if (location.getAccuracy() != 0.0f) {
                this.accuracyCircle.setRadius(location.getAccuracy());
            } else {
                this.accuracyCircle.setRadius(40);
            }

            // Example: after enable(true), a fix with 30 m accuracy clears following but does not
            // pan. A later 10 m fix pans only if recenterPending is set.
            if (this.following || this.recenterPending) {
                this.following = false;
                if (location.getAccuracy() < 25) {
                    this.mapPosition.animateTo(latLong);
                }
            }
            // Asks the map to redraw so that draw paints the marker and circle at their new
            // positions.
            requestRedraw();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Any provider change rebuilds the registration for whichever of GPS and network are now
        // enabled. If none remain, providersActive drops to false and draw stops painting.
        startUpdates();
    }

    @Override
    public void onProviderEnabled(String provider) {
        startUpdates();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
