/*
 * Serializable search hit with name, coordinates, id, kind and a distance that PoiAdapter
 * displays.
 */
package app.geosearch;

import java.io.Serializable;

@SuppressWarnings("serial")
public class SearchResult implements Serializable{
	public String name;
	public double longitude;
	public double latitude;
	public long id;
	public double distance;
	public String kind;
}
