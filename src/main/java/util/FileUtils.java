package util;

import java.io.File;

public final class FileUtils {
	private FileUtils() {
	}

	/**
	 * Free bytes on the volume where dir lies (the nearest existing folder above it counts), or -1
	 * when that is unknown.
	 */
	public static long getFreeSpace(File dir) {
		File existing = dir;
		// Walking up the tree lets a folder that does not exist yet report its volume: if
		// /sdcard/maps/new is missing, /sdcard/maps is checked instead.
		while (existing != null && !existing.exists())
			existing = existing.getParentFile();
		if (existing == null)
			return -1;
		long free = existing.getUsableSpace();
		// getUsableSpace gives 0 when it cannot tell, so 0 becomes -1, and a full volume does too.
		return free > 0 ? free : -1;
	}
}
