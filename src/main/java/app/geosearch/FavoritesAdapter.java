/*
 * Supplies the rows of a list view of saved Poi entries, each row showing the entry's title and
 * its reformatted date. A row is inflated once from a layout resolved by name at run time, and its
 * two TextViews are cached in a holder kept as the view's tag. Recycled rows reuse that holder.
 * The adapter keeps the caller's list itself rather than a copy, so getCount and getView always
 * read its current contents.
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

public class FavoritesAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private static class FavoriteViewHolder {
		TextView titleView;
		TextView createdView;
	}

	// class members
	ArrayList<Poi> items = null;
	Context context;
	private LayoutInflater inflater = null;

	public FavoritesAdapter(Activity activity, ArrayList<Poi> list) {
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
		FavoriteViewHolder holder = null;
		// A new row needs the layout and both lookups; a recycled row already carries its holder
		// in the tag, so no findViewById call runs again.
		if (convertView == null) {
			holder = new FavoriteViewHolder();

			try {
				convertView = this.inflater.inflate(ResourceHelper.getLayoutId("searchfavoritesrow"), null);
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			try {
				holder.titleView = (TextView) convertView.findViewById(ResourceHelper.getId("textView_title"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}
			try {
				holder.createdView = (TextView) convertView.findViewById(ResourceHelper.getId("textView_created"));
			} catch (ResourceHelper.ResourceNotFoundException e) {
				e.printStackTrace();
			}

			convertView.setTag(holder);
		} else {
			holder = (FavoriteViewHolder) convertView.getTag();
		}

		// The position indexes straight into the caller's list, so the list must still hold that
		// many entries when the row is drawn.
		Poi p = this.items.get(position);
		holder.titleView.setText(p.getTitle());
		// getDate yields an empty string when the stored date does not start with a yyyy-MM-dd
		// value.
		holder.createdView.setText(p.getDate());

		return convertView;
	}
}
