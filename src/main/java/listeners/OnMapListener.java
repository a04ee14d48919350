package listeners;

import app.geosearch.SearchResult;

/**
 * What the search pages ask of the map screen (BaseActivity).
 */
public interface OnMapListener {
	/** Shows a place marker named name at the given position. */
	void showLocation(String name, double latitude, double longitude);

	/** Shows an address pick: region or map, city, street and building; the levels not picked are null. */
	void setViewport(SearchResult map, SearchResult city, SearchResult street, SearchResult building);
}
