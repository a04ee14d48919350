/*
 * Builds its rows once, in the constructor, from TownMapApplication.getExternalStorageDirs. Each
 * non-null folder path is cut before its first "/Android/data", given a trailing separator and
 * paired with the usable bytes of that root. getView inflates storage_listview_row by name and
 * fills in the path and the formatted size. The sticky-header methods put every row in group 0
 * with an empty header view.
 */
package ui;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.prirerel.mapyourtown.TownMapApplication;

import resources.ResourceHelper;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The mounted storage volumes with their free space: the roots of the app's external files
 * folders, with the "Android/data/<package>/files" part removed.
 */
public class StorageAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	private final Context context;
	private final List<StorageItem> items = new ArrayList<StorageItem>();

	public StorageAdapter(Context context, String currentPath) {
		this.context = context;
		File[] dirs = TownMapApplication.getExternalStorageDirs(context);
		if (dirs == null)
			return;
		for (File dir : dirs) {
			if (dir == null)
				continue;
			String path = dir.getAbsolutePath();
			// For "/storage/sdcard1/Android/data/pkg/files" the index is 16, which gives the root
			// "/storage/sdcard1/". A path without that part is used whole, with a separator added.
			int appPart = path.indexOf(File.separator + "Android" + File.separator + "data");
			String root = (appPart >= 0 ? path.substring(0, appPart) : path) + File.separator;
			// getUsableSpace is read only once, here, so the free space shown does not change
			// while the adapter exists. It gives 0 when the root names no partition.
			items.add(new StorageItem(root, new File(root).getUsableSpace()));
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public StorageItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			if (convertView == null)
				convertView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("storage_listview_row"), parent, false);
			StorageItem item = items.get(position);
			((TextView) convertView.findViewById(ResourceHelper.getId("listview_text"))).setText(item.path);
			((TextView) convertView.findViewById(ResourceHelper.getId("storage_listview_text_free_memory")))
					.setText(Formatter.formatFileSize(context, item.availableSpace));
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/** One group without a header, like the app's other sticky lists. */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// A new empty View is made on every call, and since every row has the same header id, the
		// list shows a single group.
		return new View(parent.getContext());
	}

	@Override
	public long getHeaderId(int position) {
		return 0;
	}
}
