/*
 * Runs when the move is confirmed. It shows a non-cancelable progress dialog stored on the
 * activity, then starts MoveMapsTask on a new thread, which later dismisses that dialog through
 * the same field.
 */
package org.prirerel.mapyourtown;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import resources.ResourceHelper;
import ui.StorageItem;

class MoveConfirmListener implements DialogInterface.OnClickListener {


	final ItemClickListener itemListener;
	final StorageActivity activity;
	final StorageItem storageItem;

	MoveConfirmListener(ItemClickListener itemListener, StorageActivity activity, StorageItem selectedItem){
		this.itemListener = itemListener;
		this.activity = activity;
		this.storageItem = selectedItem;
	}

	@Override
	public final void onClick(DialogInterface dialog,
			int which) {


		this.itemListener.storageActivity
				.progressDialog = new ProgressDialog(activity);
		// The dialog is not cancelable, so the user cannot leave it while files are still being
		// copied.
		this.itemListener.storageActivity
				.progressDialog.setCancelable(false);
		try {
			this.itemListener.storageActivity.progressDialog
					.setMessage(this.itemListener.storageActivity
							.getResources().getString(ResourceHelper.getStringId("moving_maps")));
		}catch (ResourceHelper.ResourceNotFoundException e){
			e.printStackTrace();
		}
		this.itemListener.storageActivity
				.progressDialog.show();

		// The copy runs off the UI thread so the progress dialog can show while it works.
		new Thread(new MoveMapsTask(this)).start();


	}
}
