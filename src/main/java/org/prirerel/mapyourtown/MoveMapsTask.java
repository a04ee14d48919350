/*
 * Moves map data to the chosen storage off the UI thread. It builds Android/data/<package>/ under
 * the selected root, creates it if missing and saves it as the download path. It then moves the
 * top-level .map, .smdb and .ghz files from the old folder and unpacks a .ghz archive into an
 * empty graph subfolder. It ends by posting DismissAndFinish to the UI thread whether or not
 * anything moved.
 */
package org.prirerel.mapyourtown;

import com.graphhopper.util.Unzipper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

class MoveMapsTask implements Runnable {
	final MoveConfirmListener confirmListener;

	MoveMapsTask(MoveConfirmListener moveConfirmListener) {
		this.confirmListener = moveConfirmListener;
	}

	@Override
	public void run() {
		// The path is joined directly, so the item path must end in a separator. For example,
		// /storage/sd/ gives /storage/sd/Android/data/<package>/.
		String  newStoragePath = this.confirmListener.storageItem.path + "Android"
				+ File.separator + "data" + File.separator + TownMapApplication.getAppPackage() + File.separator;
		File newStorageDir = new File(newStoragePath);
		boolean newStorageDirCreated = true;

		if (!(newStorageDir.exists() && newStorageDir.isDirectory())) {
			newStorageDirCreated = false;
			newStorageDir.mkdirs();
		}
		if (!newStorageDirCreated && !TownMapApplication
				.isDirWritable(newStorageDir) && TownMapApplication
				.getExternalStorageDirs(this.confirmListener.activity).length > 0) {

			TownMapApplication.isDirWritable(newStorageDir);
		}
		// The settings change only if the new directory exists or a temp file can be written
		// there.
		if ((newStorageDir.exists() && newStorageDir.isDirectory()) || TownMapApplication
					.isDirWritable(newStorageDir)) {

			this.confirmListener.itemListener.storageActivity.storage.downloadPath = newStoragePath;
			this.confirmListener.itemListener.storageActivity.storage.saveSettings(this.confirmListener.activity);
			if ((this.confirmListener.itemListener.storageDir.exists() && this.confirmListener.itemListener.storageDir
					.isDirectory()) || TownMapApplication.isDirWritable(this.confirmListener.itemListener.storageDir)) {
				ArrayList<File> fileList = new ArrayList();
				File[] files = this.confirmListener.itemListener.storageDir.listFiles();

				for (File file : files) {
					if (!file.isDirectory() && (file.getName().endsWith(".map") || file.getName()
							.endsWith(".smdb") || file.getName().endsWith(".ghz"))) {
						fileList.add(file);
					}
				}
				Iterator<File> iterator = fileList.iterator();

				while (iterator.hasNext()) {
					File file = iterator.next();
					// moveFile copies each file and deletes the source only when the copy
					// succeeds, so a file whose copy fails stays in the old folder.
					this.confirmListener.itemListener.storageActivity
							.moveFile(this.confirmListener.itemListener.storagePath, file.getName(), newStoragePath);
				}

					// The iterator is already exhausted here, so this loop does not run
					while (iterator.hasNext()) {
						File file = iterator.next();
						this.confirmListener.itemListener.storageActivity
								.deleteFile(this.confirmListener.itemListener.storagePath, file.getName());
					}


					File graphDir = new File(newStoragePath);
					File[] mapList = graphDir.listFiles();
					String mapstr = null;


					// Each .ghz name is cut before its last dot, so city.ghz gives city, and the
					// archive path is rebuilt from that stem.
					for (File map : mapList) {
					if (map.isFile() && map.getPath().endsWith(".ghz")) {
						String mapName = map.getName();
						int pos = mapName.lastIndexOf(".");
						if (pos > 0) {
							mapstr = map.getName().substring(0, pos);
						} else {
							mapstr = "";
						}

						File unzipDir = new File(newStoragePath + "graph");
						if (!unzipDir.exists()) {
							unzipDir.mkdirs();
						}
						// Unzipping happens only into an empty graph folder, so once one archive
						// is unpacked, any later .ghz in the listing is skipped.
						if (unzipDir.exists() && unzipDir.isDirectory() && unzipDir
								.list().length == 0) {
							try {
								(new Unzipper()).unzip(newStoragePath + mapstr + ".ghz", unzipDir
												.getAbsolutePath(), false);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}




		this.confirmListener.itemListener.storageActivity.runOnUiThread(new DismissAndFinish(this));
	}
}
