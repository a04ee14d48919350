package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.Button;

import resources.ResourceHelper;

/**
 * event handler for reseting the street: the button labels and the selection.
 *
 */
class ResetStreetListener implements View.OnClickListener {

    /**
     * Resets the street and the building under it. The city stays selected and its button is left
     * unchanged.
     */
    final MainActivity.AddressSearchDialog owner;

    final Button  streetButton;

    final Button  buildingButton;

    /**
     * @param streetButton the button to reset the street.
     * @param buildingButton the button to reset the building.
     */
    ResetStreetListener(final MainActivity.AddressSearchDialog owner, final Button streetButton, final Button buildingButton) {
        this.owner          = owner;
        this.streetButton   = streetButton;
        this.buildingButton = buildingButton;
    }

    @Override
    public void onClick(final View view) {
        this.owner.activity.selectedStreet = null;

        // A missing string resource only leaves the old label in place; the selection is already
        // cleared.
        try {
            this.streetButton.setText(ResourceHelper.getStringId("choose_street"));
        } catch (ResourceHelper.ResourceNotFoundException resourceNotFound) {
            resourceNotFound.printStackTrace();
        }

        this.owner.activity.selectedBuilding = null; //set building to null

        // The building button stays disabled and dimmed until a later pick enables it again.
        this.buildingButton.setEnabled(false);

        try {
            this.buildingButton.setTextColor(this.owner.activity.getResources().getColor(
                    ResourceHelper.getColorId("button_pressed_dark")));
            this.buildingButton.setText(ResourceHelper.getStringId("choose_building"));
        } catch (ResourceHelper.ResourceNotFoundException resourceNotFound) {
            resourceNotFound.printStackTrace();
        }
    }
}
