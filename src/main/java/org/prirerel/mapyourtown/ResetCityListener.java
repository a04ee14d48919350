package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.Button;

import resources.ResourceHelper;

/**
 * event handler for reseting the city: the button labels and the selection.
 *
 */
class ResetCityListener implements View.OnClickListener {

    /**
     * Resets the city and everything under it, because street and building depend on the chosen
     * city. The buttons are only relabelled and recoloured, never replaced.
     */
    final MainActivity.AddressSearchDialog owner;

    final Button  cityButton;

    final Button  streetButton;

    final Button  buildingButton;

    final Button  toMapButton;

    /**
     * @param cityButton the button to reset the city.
     * @param streetButton the button to reset the street.
     * @param buildingButton the button to reset the building.
     * @param toMapButton the button that shows the selection on the map.
     */
    ResetCityListener(final MainActivity.AddressSearchDialog owner, final Button cityButton, final Button streetButton,
                      final Button buildingButton, final Button toMapButton) {
        this.owner         = owner;
        this.cityButton    = cityButton;
        this.streetButton  = streetButton;
        this.buildingButton = buildingButton;
        this.toMapButton   = toMapButton;
    }

    @Override
    public void onClick(final View view) {
        // Street and building are cleared below as well, so no lower level stays selected once the
        // city is gone.
        this.owner.activity.selectedCity = null;  //city will be set to null

        // Each resource lookup has its own try block, so a missing resource only skips that label
        // and the reset goes on.
        try {
            this.cityButton.setText(ResourceHelper.getStringId("choose_city"));
        } catch (ResourceHelper.ResourceNotFoundException resourceNotFound) {
            resourceNotFound.printStackTrace();
        }

        this.owner.activity.selectedStreet = null;

        // The street button stays disabled and dimmed until a later pick enables it again.
        this.streetButton.setEnabled(false);

        try {
            this.streetButton.setTextColor(this.owner.activity.getResources().getColor(
                    ResourceHelper.getColorId("button_pressed_dark")));
            this.streetButton.setText(ResourceHelper.getStringId("choose_street"));
        } catch (ResourceHelper.ResourceNotFoundException resourceNotFound) {
            resourceNotFound.printStackTrace();
        }

        this.owner.activity.selectedBuilding = null;

        this.buildingButton.setEnabled(false);

        try {
            this.buildingButton.setTextColor(this.owner.activity.getResources().getColor(
                    ResourceHelper.getColorId("button_pressed_dark")));
            this.buildingButton.setText(ResourceHelper.getStringId("choose_building"));
        } catch (ResourceHelper.ResourceNotFoundException resourceNotFound) {
            resourceNotFound.printStackTrace();
        }

        // Hidden rather than removed, so a later street or city pick can show it again.
        this.toMapButton.setVisibility(Button.INVISIBLE);
    }
}
