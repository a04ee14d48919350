/*
 * Shows the saved search history as a list grouped by day and lets the user reopen or delete
 * entries. Loader id 2 runs SearchDao.queryAll in the background, and onLoadFinished computes
 * per-row day-header flags into sectionHeaders, which HistoryAdapter.bindView reads when drawing
 * rows. onAttach must cast the host first, then onCreateView finds the views, and
 * onActivityCreated binds the adapter and starts the loader. A tap sends a
 * region/city/street/building chain or a single point to the host's OnMapListener and switches to
 * the map tab. Context-menu deletes restart the loader so the list refreshes.
 */
package org.prirerel.mapyourtown.maps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import app.geosearch.OfflineMapSettings;
import app.geosearch.SearchResult;
import listeners.OnMapListener;
import org.prirerel.views.SmartProgressBar;
import resources.ResourceHelper;
import resources.ResourceHelper.ResourceNotFoundException;
import app.search.SearchDao;
import app.search.SearchItem;
import util.DateHelper;
import util.DebugLog;
import util.TimeFormatter;

public class HistorySearchFragment extends Fragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Host activity saved in onAttach; used as the Context for the loader, the adapter and every
   * SearchDao call.
   */
  private Activity activity;

  /**
   * Plain cast, so a host that is not a BaseActivity fails in onAttach with an unlabelled
   * ClassCastException.
   */
  private BaseActivity baseActivity;

  private ListView listView;

  private OnMapListener mapListener;

  private OfflineMapSettings historyStore;

  private SmartProgressBar progressBar;

  /**
   * Asked to switch to the map tab after any tapped row that carries a SearchItem.
   */
  private HistorySearchListener listener;

  private HistoryAdapter adapter;

  private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

  private LoaderManager loaderManager;

  /**
   * One flag per cursor row, true when that row starts a new day; for rows on days D, D, D-1 it
   * holds true, false, true. Written in onLoadFinished, read by bindView.
   */
  private boolean[] sectionHeaders;

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Drops the adapter's reference before the loader releases the cursor, so the list never reads
    // a cursor the loader has let go.
    adapter.swapCursor(null);
  }

  /**
   * The id and bundle are ignored; every loader this fragment creates queries the whole search
   * history.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    // create new loader
    return new HistoryCursorLoader(activity);
  }

  public void showEmptyState() {
    if (progressBar != null) {
      try {
        // If either resource lookup fails, only a stack trace is printed and the progress bar
        // keeps its current state.
        progressBar.setEmptyContent(ResourceHelper.getStringId("desc_empty"),
                ResourceHelper.getDrawableId("empty_list"));
        progressBar.showEmpty();
      } catch (ResourceNotFoundException e) {
        e.printStackTrace();
      }

    }
  }

  /**
   * All four parameters are unused; every stored search is removed and the loader restarted.
   */
  public void clearAllHistory(AdapterView<?> parent, View view, int position,
                              long id) {
    SearchDao.clear(activity);
    reloadHistory();
  }

  public void deleteHistoryItem(AdapterView<?> parent, View view, int position,
                                long id) {
    // The tag is the SearchItem set by bindView, so only rows that have been bound can be deleted.
    final SearchItem searchItem = (SearchItem) view.getTag();
    if (searchItem != null) {
      SearchDao.deleteById(activity, searchItem.id);
      reloadHistory();
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // A null or empty result shows the empty state and leaves the adapter on whatever cursor it
    // already had.
    if (cursor != null && cursor.getCount() > 0) {
      // Only loader 2 is handled; results from any other id are ignored.
      switch (loader.getId()) {
        case 2:
          showProgress();
          int i = 0;
          // Any first row whose day is not -1 differs from this value and gets a header.
          long lastModified = -1;
          sectionHeaders = new boolean[cursor.getCount()];
          while (cursor.moveToNext()) {
            // The day is taken from the "Modified" column of each row in cursor order.
            long timestamp = cursor.getLong(cursor
                    .getColumnIndex("Modified"));
            long date = DateHelper.toDay(timestamp);
            // A header is flagged only where the day changes from the previous row, so rows must
            // arrive grouped by day for one header per day.
            sectionHeaders[i] = (lastModified != date);
            lastModified = date;
            i++;
          }
          hideProgress();
          // The adapter normally exists from onActivityCreated; the new-adapter branch runs only
          // when it is null.
          if (adapter == null) {
            adapter = new HistoryAdapter(activity, cursor);
          } else {
            // swapCursor does not close the previous cursor; the loader owns and closes it.
            adapter.swapCursor(cursor);
          }
      }
    } else {
      showEmptyState();
    }
  }

  public void showProgress() {
    // Skips the call when progress is already visible so it is not restarted.
    if (progressBar != null && !progressBar.isProgressShowing()) {
      progressBar.showProgress();
    }
  }

  public void hideProgress() {
    if (progressBar != null) {
      progressBar.hideAll();
    }
  }

  public void reloadHistory() {
    if (loaderManager != null) {
      // Discards the current loader 2 and runs a fresh query; onLoadFinished then rebuilds
      // sectionHeaders for the new rows.
      loaderManager.restartLoader(2, null, this);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    historyStore = OfflineMapSettings.getInstance(activity);

    // Bind cursor to list view
    adapter = new HistoryAdapter(activity, null);
    // The adapter starts with no cursor; rows appear once loader 2 delivers.
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);

    // Register for context menu
    registerForContextMenu(listView);

    // Load data into cursor
    loaderCallbacks = this;
    // The fragment's LoaderManager ties the loader to this fragment's lifecycle.
    loaderManager = getLoaderManager();

    // initLoader reuses an existing loader 2 and redelivers its last cursor, or else calls
    // onCreateLoader.
    loaderManager.initLoader(2, null, loaderCallbacks);

  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;

    baseActivity = (BaseActivity) activity;

    try {
      // Rethrown with a message naming the host so the missing interface is clear.
      mapListener = (OnMapListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
              + " must implement OnMapListener");
    }

    try {
      listener = (HistorySearchListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
              + " must implement HistorySearchListener");
    }

  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
            .getMenuInfo();

    try {
      // Only items in group4 are handled; a failed resource lookup prints a trace and falls
      // through to the superclass call at the end.
      if (item.getGroupId() == ResourceHelper.getId("group4")) {

        if (item.getItemId() == ResourceHelper.getId("clearItem")) {
          deleteHistoryItem(listView, info.targetView, info.position,
                  info.id);
          return true;
        } else if (item.getItemId() == ResourceHelper.getId("clearHistoryItem")) {
          clearAllHistory(listView, info.targetView, info.position,
                  info.id);
          return true;
        } else {
          return super.onContextItemSelected(item);
        }
      } else {
        return super.onContextItemSelected(item);
      }
    } catch (ResourceNotFoundException e) {
      e.printStackTrace();
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    try {
      // The menu opens only for rows of the history list that already carry a bound SearchItem.
      if (v.getId() == ResourceHelper.getId("historySearchList")) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        SearchItem searchItem = (SearchItem) info.targetView.getTag();
        if (searchItem != null) {
          // Inflate menu
          MenuInflater inflater = getActivity().getMenuInflater();
          inflater.inflate(ResourceHelper.getMenuId("history_search_context"), menu);
          menu.setHeaderTitle(ResourceHelper.getStringId("text_menu_actions"));
        }
      }
    } catch (ResourceNotFoundException e) {
      e.printStackTrace();
    }

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // If a lookup fails the view may be null or partly set up, and it is returned as is.
    View view = null;
    try {
      view = inflater.inflate(
              ResourceHelper.getLayoutId("fragment_search_history"),
              container, false);

      progressBar = view.findViewById(ResourceHelper.getId("smartProgressBar"));
      // Raised above its siblings so it draws over the list.
      progressBar.bringToFront();

      listView = view.findViewById(ResourceHelper.getId("historySearchList"));
      // ListView shows this view instead of rows whenever the adapter is empty.
      listView.setEmptyView(view.findViewById(ResourceHelper.getId("emptyHistorySearch")));
    } catch (ResourceNotFoundException e) {
      e.printStackTrace();
    }
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    try {
      // Every failure here is swallowed so super.onDetach always runs.
      getLoaderManager().destroyLoader(2);

      if (adapter != null) {
        // Release the adapter's cursor
        adapter.changeCursor(null);
        adapter = null;
      }
    } catch (final Throwable e) {
      // ignore
    }
    super.onDetach();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
                          long id) {
    // Non-POI entries rebuild a nested chain in which each level is filled only when its parent
    // is: a building needs a street, and a street needs a city.
    final SearchItem searchItem = (SearchItem) view.getTag();
    if (searchItem != null) {
      if (!searchItem.isPoi) {
        SearchResult region = new SearchResult();
        region.id = searchItem.id1;
        region.name = searchItem.title1;
        region.kind = searchItem.type1;
        region.longitude = searchItem.lat1;
        region.latitude = searchItem.lon1;

        SearchResult city = null;
        SearchResult street = null;
        SearchResult building = null;
        if (searchItem.cityFilled) {
          city = new SearchResult();
          city.id = searchItem.id2;
          city.name = searchItem.title2;
          city.kind = searchItem.type2;
          city.longitude = searchItem.lat2;
          city.latitude = searchItem.lon2;

          if (searchItem.streetFilled) {
            street = new SearchResult();
            street.id = searchItem.id3;
            street.name = searchItem.title3;
            street.kind = searchItem.type3;
            street.longitude = searchItem.lat3;
            street.latitude = searchItem.lon3;

            if (searchItem.buildingFilled) {
              building = new SearchResult();
              building.id = searchItem.id4;
              building.name = searchItem.title4;
              building.kind = searchItem.type4;
              building.longitude = searchItem.lat4;
              building.latitude = searchItem.lon4;
            }
          }
        }

        // Levels that were not filled are passed as null.
        mapListener.setViewport(region, city, street, building);
      } else {
        // POI entries carry a single location given by the first title and coordinates.
        mapListener.showLocation(searchItem.title1, searchItem.lat1,
                searchItem.lon1);
      }

      listener.selectMapTab();
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view,
                                 int position, long id) {

    // Returning false leaves the long press unconsumed, so the context menu registered for the
    // list can open.
    return false;
  }

  @Override
  public void onResume() {
    DebugLog.log("HistorySearchFragment.onResume");
    super.onResume();
  }

  @Override
  public void onStart() {
    DebugLog.log("HistorySearchFragment.onStart");
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Replaces the CursorLoader query with SearchDao.queryAll, run on the loader's background
   * thread; CursorLoader still handles delivering the result.
   */
  static class HistoryCursorLoader extends CursorLoader {
    Context context;

    public HistoryCursorLoader(Context context) {
      super(context);
      this.context = context;
    }

    @Override
    public Cursor loadInBackground() {
      return SearchDao.queryAll(context);
    }
  }

  /**
   * Binds each history row and relies on the enclosing fragment's sectionHeaders computed for the
   * same cursor.
   */
  private class HistoryAdapter extends CursorAdapter {
    private Context context;
    private LayoutInflater inflater;

    public HistoryAdapter(Context context, Cursor c) {
      // The third argument turns on CursorAdapter's auto-requery flag.
      super(context, c, true);
      this.context = context;
      this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

      try {
        // Cursor to object representation
        SearchItem searchItem = SearchDao.fromCursor(cursor);

        // Click, delete and context-menu handling all read the SearchItem back from this tag.
        view.setTag(searchItem);

        Resources res = getResources();

        //
        // Build the section
        //
        TextView sectionText = view.findViewById(ResourceHelper.getId("sectionText"));
        // The section text is set on every row but shown only where a header flag is true.
        String sectionString = TimeFormatter.formatDate(res,
                searchItem.modified);
        sectionText.setText(sectionString);

        TextView sectionSeparator = view.findViewById(ResourceHelper.getId("sectionSeparator"));
        // The bounds check guards a cursor longer than the stored flags; past the end, visibility
        // is left as the recycled view had it.
        if (cursor.getPosition() < sectionHeaders.length) {
          sectionText
                  .setVisibility(sectionHeaders[cursor.getPosition()] ? View.VISIBLE
                          : View.GONE);
          sectionSeparator
                  .setVisibility(sectionHeaders[cursor.getPosition()] ? View.VISIBLE
                          : View.GONE);
        }

        // POI entries get the point icon and other entries the search icon.
        if (searchItem.isPoi) {
          ImageView imageView = view.findViewById(ResourceHelper.getId("iconImage"));
          imageView.setImageResource(ResourceHelper.getDrawableId("btn_point"));
        } else {
          ImageView imageView = view.findViewById(ResourceHelper.getId("iconImage"));
          imageView.setImageResource(ResourceHelper.getDrawableId("btn_search"));
        }

        TextView address = view.findViewById(ResourceHelper.getId("titleText"));
        address.setText(searchItem.name);

        TextView time = view.findViewById(ResourceHelper.getId("timeText"));
        // The same modified timestamp feeds both the day header and this time label.
        time.setText(TimeFormatter.formatTime(res,
                searchItem.modified));

      } catch (ResourceNotFoundException e) {
        e.printStackTrace();
      }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      try {
        // Inflated without attaching, since the list adds the row itself; a failed lookup returns
        // the parent view instead.
        return LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId("history_search_item"), parent,
                false);
      } catch (ResourceNotFoundException e) {
        e.printStackTrace();
        return parent;
      }
    }

  }

  /**
   * Must be implemented by the host activity, as onAttach checks.
   */
  public interface HistorySearchListener {
    void selectMapTab();
  }

}
