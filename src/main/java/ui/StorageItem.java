/*
 * A plain mutable holder created by StorageAdapter. path is shown as text and availableSpace is
 * formatted with Formatter.formatFileSize.
 */
package ui;

/** One storage volume of the storage list. */
public class StorageItem {
	/** The volume's root, ending with a separator, for example "/storage/sdcard1/". */
	public String path;
	/** Free bytes on the volume. */
	public long availableSpace;

	public StorageItem(String path, long availableSpace) {
		this.path = path;
		this.availableSpace = availableSpace;
	}
}
