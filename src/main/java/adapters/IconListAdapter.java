/*
 * Adapts two parallel arrays, labels and drawable ids, to the platform's select_dialog_item rows,
 * placing each row's icon left of its text.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Dialog list rows of a label with its icon on the left. An icon id of -1 shows no icon.
 */
public class IconListAdapter extends ArrayAdapter<String> {
    private final Integer[] icons;

    public IconListAdapter(Context context, String[] labels, Integer[] icons) {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, labels);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // icons is indexed by the same position as labels, so it needs at least as many entries. A
        // value of -1 becomes 0, which clears the drawable.
        int icon = icons[position];
        view.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
        // This is 12 dp of padding in pixels: on a density 2.0 screen, 12 * 2.0 gives 24 px.
        view.setCompoundDrawablePadding((int) (12 * getContext().getResources().getDisplayMetrics().density));
        return view;
    }
}
