package org.prirerel.mapyourtown;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * Marker for a shown selection. It reaches the map layers through the listener that created it.
 */
class SelectionMarker extends Marker {

    final ShowSelectionOnMapListener listener;

    /**
     * @param latLong position of this marker on the map.
     * @param bitmap image which is displayed for this marker on the map.
     * @param horizontalOffset horizontal offset of the bitmap.
     * @param verticalOffset vertical offset of the bitmap.
     */
    SelectionMarker(final ShowSelectionOnMapListener listener, final LatLong latLong, final Bitmap bitmap,
                    final int horizontalOffset, final int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
        this.listener = listener;
    }

    @Override
    public boolean onLongPress(final LatLong tapLatLong, final Point thisXY, final Point tapXY) {
        // A long press on the marker is consumed so it does not reach the layers below. A long
        // press elsewhere passes on.
        boolean tapHandled = false;
        if (contains(thisXY, tapXY)) {
            tapHandled = true;
        }
        return tapHandled;
    }

    @Override
    public boolean onTap(final LatLong tapLatLong, final Point thisXY, final Point tapXY) {
        // a tap on the marker removes it from the map
        if (contains(thisXY, tapXY)) {
            // Removed from the first layer manager, the same one ShowSelectionOnMapListener adds
            // it to.
            this.listener.owner.activity.layerManagers.get(0).getLayers().remove(this);
        }
        // Returns false even after removal, so the tap still reaches the other layers.
        return false;
    }
}
