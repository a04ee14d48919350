/*
 * Plain record of one saved search, with one public field per ItemSearch column, written by
 * SearchDao.insert and filled by SearchDao.fromCursor.
 */
package app.search;

public class SearchItem {
    public long id;
    public long modified;
    public String name;
    /**
     * These boxed flags may be null on a new item; insert stores null as 0.
     */
    public Boolean isPoi;
    public Boolean cityFilled;
    public Boolean streetFilled;
    public Boolean buildingFilled;
    // location
    public long id1;
    public String title1;
    public double lon1;
    public double lat1;
    public String type1;
    public long id2;
    public String title2;
    public double lon2;
    public double lat2;
    public String type2;
    public long id3;
    public String title3;
    public double lon3;
    public double lat3;
    public String type3;
    public long id4;
    public String title4;
    public double lon4;
    public double lat4;
    public String type4;

    public SearchItem() {
        super();
    }
}
