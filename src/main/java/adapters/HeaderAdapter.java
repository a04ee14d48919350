package adapters;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The adapter of a StickyListHeadersListView: list rows plus a header view and header id per row.
 */
public interface HeaderAdapter extends StickyListHeadersAdapter {
}
