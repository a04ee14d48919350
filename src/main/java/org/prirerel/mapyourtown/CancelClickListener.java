/*
 * Handles the city picker's negative button by clearing the activity's cityDialogShowing flag,
 * which lets the city button open a picker again, and then dismissing the dialog.
 */
package org.prirerel.mapyourtown;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final SearchButtonClickListener buttonListener;

	CancelClickListener(SearchButtonClickListener buttonListener) {
		this.buttonListener = buttonListener;
	}

	public void onClick(DialogInterface dialog, int which) {
		buttonListener.optionListener.mainActivity.cityDialogShowing = false;
		dialog.dismiss();
	}
}
