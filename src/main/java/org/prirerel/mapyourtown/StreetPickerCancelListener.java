/*
 * Clears the activity's street-dialog flag when the street picker is cancelled; StreetPickerOpener
 * checks that flag before opening its dialog again.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class StreetPickerCancelListener implements DialogInterface.OnCancelListener {

    final StreetPickerOpener opener;

    StreetPickerCancelListener(final StreetPickerOpener opener) {
        this.opener = opener;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        this.opener.owner.activity.streetDialogShowing = false;
    }
}
