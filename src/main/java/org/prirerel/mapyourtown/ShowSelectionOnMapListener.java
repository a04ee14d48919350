package org.prirerel.mapyourtown;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.geosearch.OverlayBubble;

import resources.ResourceHelper;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;

/**
 * Centres the map on the deepest selected level: building at zoom 18, street at 17, city at 12.
 * With nothing selected, it only closes the dialog and swaps the map if needed.
 */
class ShowSelectionOnMapListener implements View.OnClickListener {

    final MainActivity.AddressSearchDialog owner;

    final Dialog    dialog;

    /**
     * On the event, basically moves the map view to the chosen city/street/building location.
     *
     * @param dialog the dialog, which the event was triggered from.
     */
    ShowSelectionOnMapListener(final MainActivity.AddressSearchDialog owner, final Dialog dialog) {
        this.owner  = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View view) {
        this.dialog.dismiss();

        // The search may have run on a different map kind than the displayed one. The tile layer
        // is then rebuilt on the search map before centring, so the position is drawn on matching
        // data.
        if (!this.owner.activity.searchMap.kind.equals(this.owner.activity.displayedMap.kind)) {
            // selection of a place on another map
            // => change map data of map layer

            // get and remember n, the position of the default map layer in the layer manager
            final int n = this.owner.activity.layerManagers.get(0).getLayers().indexOf(this.owner.activity.mapLayer);

            // remove old map layer
            this.owner.activity.layerManagers.get(0).getLayers().remove(this.owner.activity.mapLayer);

            // Cached tiles were rendered from the old map data and would otherwise be drawn for
            // the new map.
            this.owner.activity.purgeTileCache();  //since we change the map

            // add map layer of new data and it at the previous position
            this.owner.activity.mapLayer = this.owner.activity.createTileRendererLayer(
                    this.owner.activity.tileCache, this.owner.activity.mapViewPositions.get(0),
                    this.owner.activity.multiMapStore, this.owner.activity.createRenderTheme(), false, true);

            // Reinserting at the old index n keeps the layer order, so layers above the map layer
            // stay above it.
            this.owner.activity.layerManagers.get(0).getLayers().add(n, this.owner.activity.mapLayer);

            // Set after the swap so the kinds match and the next click skips the rebuild.
            this.owner.activity.displayedMap = this.owner.activity.searchMap;

            this.owner.activity.onMapChanged();
        }

        if (this.owner.activity.selectedBuilding != null) {

            final MapPosition position = new MapPosition(new LatLong(this.owner.activity.selectedBuilding.latitude,
                    this.owner.activity.selectedBuilding.longitude), (byte) 18);

            this.owner.activity.mapView.getModel().mapViewPosition.setMapPosition(position);

            final TextView label = new TextView(this.owner.activity);

            // apply bubble background
            try {
                OverlayBubble.setBackground(label, this.owner.activity.getResources().getDrawable(ResourceHelper.getDrawableId("balloon_overlay_unfocused")));
            } catch (ResourceHelper.ResourceNotFoundException e) {
                e.printStackTrace();
            }

            label.setGravity(Gravity.CENTER);
            label.setMaxEms(20); //max width in ems
            label.setTextSize(15);
            label.setTextColor(0xFF000000);
            // Needs selectedStreet set as well, because its name is read here. The label reads
            // "street ,building".
            label.setText(this.owner.activity.selectedStreet.name + " ," + this.owner.activity.selectedBuilding.name);

            this.owner.activity.markerBitmap = OverlayBubble.createBitmap(this.owner.activity,label);
            // The extra reference keeps the bubble bitmap alive while the marker draws it.
            this.owner.activity.markerBitmap.incrementRefCount();

            // add a marker at the building location.
            final SelectionMarker centerMarker = new SelectionMarker(this, position.latLong, this.owner.activity.markerBitmap,
                    0, -this.owner.activity.markerBitmap.getHeight() / 2);

            // The vertical offset of minus half the height lifts the bubble so its bottom edge
            // sits on the building. For a 40 px bitmap the offset is -20.
            this.owner.activity.layerManagers.get(0).getLayers().add(centerMarker);
        } else if (this.owner.activity.selectedStreet != null) {
            final MapPosition position = new MapPosition(new LatLong(this.owner.activity.selectedStreet.latitude,
                    this.owner.activity.selectedStreet.longitude), (byte) 17);
            this.owner.activity.mapView.getModel().mapViewPosition.setMapPosition(position);
        } else if (this.owner.activity.selectedCity != null) {
            final MapPosition position = new MapPosition(new LatLong(this.owner.activity.selectedCity.latitude,
                    this.owner.activity.selectedCity.longitude), (byte) 12);
            this.owner.activity.mapView.getModel().mapViewPosition.setMapPosition(position);
        }

    }
}
