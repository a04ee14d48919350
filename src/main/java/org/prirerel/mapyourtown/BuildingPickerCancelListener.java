package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class BuildingPickerCancelListener implements DialogInterface.OnCancelListener {

    final BuildingPickerOpener opener;

    BuildingPickerCancelListener(final BuildingPickerOpener opener) {
        this.opener = opener;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Back or an outside tap must clear the flag, or BuildingPickerOpener would refuse to open
        // its dialog again.
        this.opener.owner.activity.buildingDialogShowing = false;
    }
}
