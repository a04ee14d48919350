/*
 * Supplies list rows for search results, each showing the result's name and its distance followed
 * by a unit string from resources. Rows are inflated once from a layout resolved by name, and
 * their two TextViews are cached in a holder kept as the row's tag so a recycled row skips the
 * lookups. The adapter reads the caller's list directly and keeps no copy.
 */
package app.geosearch;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import resources.ResourceHelper;

public class PoiAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static class PoiViewHolder {
		TextView titleView;
		TextView distanceView;
	}

	// class members
	ArrayList<SearchResult> items = null;
	Context context;
	private LayoutInflater inflater = null;

	public PoiAdapter(Activity activity, ArrayList<SearchResult> list) {
		this.context = activity;
		this.inflater = activity.getLayoutInflater();
		this.items = list;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PoiViewHolder holder = null;
		// A recycled row already carries its holder in the tag, so only a new row pays for
		// inflation and the view lookups.
		if (convertView == null) {
			holder = new PoiViewHolder();

			try {
				convertView = this.inflater.inflate(ResourceHelper.getLayoutId("searchpoirow"), null);
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			try {
				holder.titleView = (TextView) convertView.findViewById(ResourceHelper.getId("textView_title"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			try {
				holder.distanceView = (TextView) convertView.findViewById(ResourceHelper.getId("textView_dist"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}

			convertView.setTag(holder);
		} else {
			holder = (PoiViewHolder) convertView.getTag();
		}

		SearchResult p = this.items.get(position);
		holder.titleView.setText(p.name);
		// "#.##" keeps at most two decimals and drops trailing zeros, so 3.0 shows as 3 and 12.5
		// as 12.5.
		NumberFormat nf = new DecimalFormat("#.##");
		String locText = null;
		try {
			// The unit string is looked up again for every row. If the resource is missing,
			// locText stays null and string concatenation appends "null".
			locText = context.getResources().getString(ResourceHelper.getStringId("l_meter_value"));
		} catch (ResourceHelper.ResourceNotFoundException e) {
			e.printStackTrace();
		}
		holder.distanceView.setText(nf.format(p.distance) + " " + locText);

		return convertView;
	}
}
