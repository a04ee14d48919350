package org.prirerel.mapyourtown;

import android.app.Dialog;
import android.view.View;

class ClearSelectionListener implements View.OnClickListener {

    final MainActivity.AddressSearchDialog owner;

    final Dialog    dialog;

    ClearSelectionListener(final MainActivity.AddressSearchDialog owner, final Dialog dialog) {
        this.owner  = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View view) {

        // City, street and building are cleared before closing (a building left without its street
        // would make "to map" read a null street).
        this.owner.activity.selectedCity = null;  //city set to null
        this.owner.activity.selectedStreet = null;  //street set to null
        this.owner.activity.selectedBuilding = null;

        this.dialog.dismiss();

    }
}
