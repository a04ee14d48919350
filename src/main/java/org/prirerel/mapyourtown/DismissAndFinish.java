/*
 * Runs on the UI thread after a map move: closes the shared progress dialog, then finishes the
 * activity.
 */
package org.prirerel.mapyourtown;

class DismissAndFinish implements Runnable {
	final MoveMapsTask task;

	DismissAndFinish(MoveMapsTask moveMapsTask) {
		this.task = moveMapsTask;
	}

	@Override
	public void run() {
		this.task.confirmListener.itemListener.storageActivity.progressDialog.dismiss();
		this.task.confirmListener.activity.finish();
	}
}
