package org.prirerel.mapyourtown;

import android.view.View;
import android.widget.Button;

import resources.ResourceHelper;

/**
 * event handler for reseting the building: the button label and the selection.
 *
 */
class ResetBuildingListener implements View.OnClickListener {

    final MainActivity.AddressSearchDialog owner;

    final Button  buildingButton;

    /**
     * 
     * @param buildingButton the button to reset the building.
     */
    ResetBuildingListener(final MainActivity.AddressSearchDialog owner, final Button buildingButton) {
        this.owner          = owner;
        this.buildingButton = buildingButton;
    }

    @Override
    public void onClick(final View view) {
        // Only the building is cleared. City and street stay, and the building button stays
        // enabled so another building can be chosen.
        this.owner.activity.selectedBuilding = null;  //building will be set to null
        try {
            this.buildingButton.setText(ResourceHelper.getStringId("choose_building"));
        } catch (ResourceHelper.ResourceNotFoundException resourceNotFound) {
            resourceNotFound.printStackTrace();
        }
    }
}
