/*
 * The negative-button handler of the building picker dialog. It clears the activity's
 * buildingDialogShowing flag through opener.owner.activity and dismisses the dialog, so the opener
 * builds a new dialog on the next tap.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class BuildingPickerNegativeListener implements DialogInterface.OnClickListener {

    final BuildingPickerOpener opener;

    BuildingPickerNegativeListener(final BuildingPickerOpener opener) {
        this.opener = opener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        // A negative button dismisses rather than cancels the dialog, so the cancel listener does
        // not run and the flag must be cleared here.
        this.opener.owner.activity.buildingDialogShowing = false;

        dialog.dismiss();
    }
}
