/*
 * Binds a list of DrawerItem entries to drawer rows. It inflates drawer_list_item by name through
 * ResourceHelper and reuses convertView when the list passes one. Item ids are the row positions.
 * The caller's list is held, not copied, so changes to it change what getCount and getView return.
 */
package drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import resources.ResourceHelper;

/**
 * Rows of the navigation drawer (layout drawer_list_item: an icon and a title).
 */
public class DrawerAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<DrawerItem> items;

    public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // If a resource name is missing, the stack trace is printed and convertView is returned as
        // it is, which is null when nothing could be inflated.
        try {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("drawer_list_item"), parent, false);
            }
            ImageView icon = (ImageView) convertView.findViewById(ResourceHelper.getId("icon"));
            TextView title = (TextView) convertView.findViewById(ResourceHelper.getId("title"));
            DrawerItem item = items.get(position);
            // -1 skips setImageResource, so the ImageView keeps whatever image it already had.
            if (item.getIcon() != -1) {
                icon.setImageResource(item.getIcon());
            }
            title.setText(item.getTitle());
        } catch (ResourceHelper.ResourceNotFoundException e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
