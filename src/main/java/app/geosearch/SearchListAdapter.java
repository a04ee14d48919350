/*
 * Supplies list rows that show only each search result's name, using a layout resolved by name at
 * run time. The first time a row is built, its TextView is found and cached in a holder stored as
 * the view's tag, and recycled rows reuse that holder. getCount and getView both read the caller's
 * list as it was given.
 */
package app.geosearch;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import resources.ResourceHelper;

public class SearchListAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static class SearchViewHolder {
		TextView titleView;
	}

	// class members
	ArrayList<SearchResult> items = null;
	Context context;
	private LayoutInflater inflater = null;

	public SearchListAdapter(Activity activity, ArrayList<SearchResult> list) {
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
		SearchViewHolder holder = null;
		// Only a new row needs inflation and the lookup. A recycled row's holder comes from its
		// tag.
		if (convertView == null) {
			holder = new SearchViewHolder();

			try {
				convertView = this.inflater.inflate(ResourceHelper.getLayoutId("searchlistrow"), null);
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			try {
				holder.titleView = (TextView) convertView.findViewById(ResourceHelper.getId("textView_item"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			convertView.setTag(holder);
		} else {
			holder = (SearchViewHolder) convertView.getTag();
		}

		// The position indexes straight into the caller's list, so that list must still hold the
		// entry when the row is drawn.
		SearchResult p = this.items.get(position);
		holder.titleView.setText(p.name);

		return convertView;
	}
}
