/*
 * Handles a tap on a storage location. If the current path contains the tapped path, it shows
 * storage_already_set and closes. If the location's free space exceeds the current data size, it
 * asks for confirmation and passes the move to MoveConfirmListener. Otherwise it shows
 * storage_enough_memory and closes.
 */
package org.prirerel.mapyourtown;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

import resources.ResourceHelper;
import ui.StorageItem;

class ItemClickListener implements AdapterView.OnItemClickListener {


	/**
	 * These three fields are read later by MoveConfirmListener and MoveMapsTask, which reach the
	 * activity, old path and old directory through this listener.
	 */
	final StorageActivity storageActivity;
	final String storagePath;
	final File storageDir;

	ItemClickListener(StorageActivity storageActivity, String storagePath, File storageDir) {
		this.storageActivity = storageActivity;
		this.storagePath = storagePath;
		this.storageDir = storageDir;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
	                        final int position, long id) {
		final StorageActivity activity = this.storageActivity;
		StorageItem selectedItem =
				(StorageItem) activity.listView.getItemAtPosition(position);
		// This is a substring test, not equality, so a tapped root that is a prefix of the current
		// path counts as already set. For example, /a/ matches /a/Android/data/<package>/.
		if(this.storagePath.contains(selectedItem.path)){
			
			try {
				StorageActivity.showMessageAndExit(activity,
						activity.getResources().getString(ResourceHelper.getStringId("storage_already_set")));
			} catch (
					ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			
		} else {

			// The test is strictly greater, so free space equal to dataSize falls to the
			// not-enough branch. onCreate sets dataSize to the total size of the current storage
			// directory.
			if(selectedItem.availableSpace > this.storageActivity.dataSize)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				String moveText = null;
				String warning = null;
				String btnText = null;
				try {
					moveText = activity.getResources().getString(ResourceHelper.getStringId("storage_move_file"));
					warning = activity.getResources().getString(ResourceHelper.getStringId("warning"));
					btnText = activity.getResources().getString(ResourceHelper.getStringId("ok"));
				} catch (
						ResourceHelper.ResourceNotFoundException e) {
					// A failed lookup is only printed, so the dialog is built with null text.
					e.printStackTrace();
				}
				builder.setMessage(moveText);
				builder.setTitle(warning);
				builder.setNeutralButton(btnText, new MoveConfirmListener(this, activity, selectedItem));
				String btnCancel = null;
				try {
					btnCancel = activity.getResources().getString(ResourceHelper.getStringId("cancel"));
				} catch (
						ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
				builder.setPositiveButton(btnCancel,new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// The button click dismisses the dialog
					}
				});


				
				builder.create().show();
				
				
				

			} else {
				String message = null;
				try {
					message = activity.getResources().getString(ResourceHelper.getStringId("storage_enough_memory"));
				} catch (
						ResourceHelper.ResourceNotFoundException e) {
					e.printStackTrace();
				}
				StorageActivity.showMessageAndExit(activity, message);
			}
			
		}

	}




	

	
	
}
