/*
 * Clears the activity's city-dialog flag when the city picker dialog is cancelled by back or by a
 * tap outside it.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class CityPickerCancelListener implements DialogInterface.OnCancelListener {

    final SearchButtonClickListener opener;

    CityPickerCancelListener(final SearchButtonClickListener opener) {
        this.opener = opener;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        this.opener.optionListener.activity.cityDialogShowing = false;
    }
}
