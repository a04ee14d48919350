package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class CityPickerCancelListener implements DialogInterface.OnCancelListener {

    final CityPickerOpener opener;

    CityPickerCancelListener(final CityPickerOpener opener) {
        this.opener = opener;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Back or an outside tap must clear the flag, or CityPickerOpener would refuse to open its
        // dialog again.
        this.opener.owner.activity.buildingDialogShowing = false;
    }
}
